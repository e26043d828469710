/*
 * Builds the whole touch shell: it creates the view model and update manager, initializes the
 * process-wide stores once, then loads the active source and, if an EPG URL is set, the EPG.
 * Channel data flows through background produceState stages into movie, live and series lists,
 * then into category groups and sections that the destination screens render. A set of remembered
 * state variables (screen, settings flag, selections, PIN unlocks, browser, playback, toast) is
 * shared by both layouts and reset together by navigate. The browser, fullscreen playback and
 * toast are stacked over the shell in one Box, in that drawing order.
 */
package com.eltedor.silatvpro.ui.touch

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.MainViewModel
import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.data.MediaHealthProbe
import com.eltedor.silatvpro.data.MediaHealthStore
import com.eltedor.silatvpro.data.world.WorldTvFavoritesStore
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.provider.ManagedSource
import com.eltedor.silatvpro.provider.OpenDecision
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.repository.LastLiveChannelStore
import com.eltedor.silatvpro.repository.WatchHistoryRepository
import com.eltedor.silatvpro.security.PinManager
import com.eltedor.silatvpro.ui.dialog.InAppBrowserScreen
import com.eltedor.silatvpro.ui.dialog.PinPrompt
import com.eltedor.silatvpro.ui.dialog.blockedText
import com.eltedor.silatvpro.ui.dialog.launchProviderPlayback
import com.eltedor.silatvpro.ui.dialog.openExternally
import com.eltedor.silatvpro.ui.screens.FavoritesScreen
import com.eltedor.silatvpro.ui.screens.SettingsScreen
import com.eltedor.silatvpro.update.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Compose root of the touch (mobile/tablet) interface.
 *
 * Tablets get a navigation rail beside the content; other devices get the
 * content above a bottom navigation bar (see TouchLayoutRules).
 *
 * [onReady] fires once, after the first observed load has finished.
 * [onUseClassicUi] switches to the classic (TV) interface for this session.
 * [onChooseAgain] returns to the interface chooser (TV / Mobile / Tablet).
 */
@Composable
fun SilaTouchApp(
    device: DeviceClass,
    onReady: () -> Unit = {},
    onUseClassicUi: () -> Unit = {},
    onChooseAgain: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps this instance only while SilaTouchApp stays in composition; leaving
    // composition creates a fresh view model with no loaded data.
    val viewModel = remember { MainViewModel(context.applicationContext) }
    val updateManager = remember { UpdateManager(context.applicationContext) }
    val lang = viewModel.lang
    // Guards onReady so it is called at most once, even if loading later turns true and false
    // again.
    var readyFired by remember { mutableStateOf(false) }
    // Remembers that a load actually started, so ready is not reported before
    // any loading was observed.
    var loadStarted by remember { mutableStateOf(false) }
    // Drives which section sectionContent shows and which entry the rail or bottom bar marks as
    // selected.
    var screen by remember { mutableStateOf(TouchLayoutRules.Destination.HOME) }
    var settingsVisible by remember { mutableStateOf(false) }
    var selectedSeries by remember { mutableStateOf<Series?>(null) }
    var selectedMovieCategory by remember { mutableStateOf<String?>(null) }
    var selectedLiveCategory by remember { mutableStateOf<String?>(null) }
    // Menu items unlocked by PIN during this composition; PinPrompt success adds to it and nothing
    // here removes entries.
    var unlocked by remember { mutableStateOf(setOf<MenuItem>()) }
    // While non-null, TouchPlaybackHost covers the shell and the browser; onDismiss sets it back
    // to null.
    var playback by remember { mutableStateOf<Channel?>(null) }
    // In-app web browser: title + URL; while non-null it covers the shell.
    var browser by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Transient single-line notice (blocked / external launch); cleared automatically below.
    var toast by remember { mutableStateOf<String?>(null) }

    // Report ready only after a real load was observed.
    LaunchedEffect(viewModel.loading) {
        // The effect restarts on every change of loading. Trace: false at start does nothing, true
        // sets loadStarted, the next false fires onReady. If loading never becomes true, onReady
        // is never called.
        if (viewModel.loading) loadStarted = true
        else if (loadStarted && !readyFired) {
            readyFired = true
            onReady()
        }
    }

    // Process-wide stores must be initialized before any UI reads them.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per composition. The init calls and the loads share one
        // coroutine, so the loads begin only after all six init calls have returned.
        FavoritesRepository.init(context)
        WorldTvFavoritesStore.init(context)
        CategoryManager.init(context)
        PinManager.init(context)
        WatchHistoryRepository.init(context)
        LastLiveChannelStore.init(context)

        viewModel.loadActiveSource(scope)
        // A blank EPG URL skips the automatic EPG load entirely.
        if (viewModel.epgUrlInput.isNotBlank()) viewModel.loadEpgAuto(scope, viewModel.epgUrlInput)
    }

    // Category ordering/visibility changes bump this version and recompute the lists below.
    val categoryVersion = CategoryManager.version

    // These references are produceState keys below; a new list or type map restarts each dependent
    // producer.
    val channels = viewModel.channels
    val channelTypes = viewModel.channelTypes

    // Lists are derived off the UI thread; screens show loading placeholders meanwhile.
    val movies by produceState(initialValue = emptyList<Channel>(), channels, channelTypes, categoryVersion) {
        // knownHidden runs on the producer's own context before the switch to Dispatchers.Default.
        // Any failure yields an empty set, so nothing is hidden and the list still builds.
        val hidden = runCatching { MediaHealthProbe.knownHidden(context.cacheDir, MediaHealthStore.Section.MOVIE) }
            .getOrDefault(emptySet())
        // Until this assignment the previous list stays visible; on first composition that is the
        // empty initial value.
        value = withContext(Dispatchers.Default) { movieItems(channels, channelTypes, hidden) }
    }
    val liveChannels by produceState(initialValue = emptyList<Channel>(), channels, channelTypes, categoryVersion) {
        val hidden = runCatching { MediaHealthProbe.knownHidden(context.cacheDir, MediaHealthStore.Section.LIVE) }
            .getOrDefault(emptySet())
        value = withContext(Dispatchers.Default) { liveItems(channels, channelTypes, hidden) }
    }
    // Series use neither the health probe's hidden set nor channelTypes, so only channel or
    // category changes rebuild them.
    val series by produceState(initialValue = emptyList<Series>(), channels, categoryVersion) {
        value = withContext(Dispatchers.Default) { seriesItems(channels) }
    }

    // Movie category tree: group names per channel set, filtered/ordered by
    // CategoryManager, then built into sections off the UI thread.
    val movieGroups by produceState(initialValue = emptyList<String>(), movies) {
        // The chain is movies, then groups, then visible groups, then sections, with one
        // background pass per produceState stage; sections can therefore lag the movie list for a
        // moment.
        value = withContext(Dispatchers.Default) { movieBaseGroups(movies) }
    }
    // Filtering runs synchronously in composition, but only when the group list or the category
    // version changes.
    val visibleMovieGroups = remember(movieGroups, categoryVersion) {
        CategoryManager.visible(MenuItem.MOVIES, movieGroups)
    }
    // Rebuilt when either the movie list or the visible group list changes, so hiding a category
    // rebuilds sections without re-deriving the movies.
    val movieSections by produceState(initialValue = emptyList<TouchCatalog.GroupSection>(), movies, visibleMovieGroups) {
        value = withContext(Dispatchers.Default) {
            movieSections(visibleMovieGroups, movies)
        }
    }

    // Live category tree (same model).
    val liveGroups by produceState(initialValue = emptyList<String>(), liveChannels) {
        value = withContext(Dispatchers.Default) { liveBaseGroups(liveChannels) }
    }
    val visibleLiveGroups = remember(liveGroups, categoryVersion) {
        // Same visibility filter as movies, applied to the live menu item.
        CategoryManager.visible(MenuItem.LIVE, liveGroups)
    }
    val liveSections by produceState(initialValue = emptyList<TouchCatalog.GroupSection>(), liveChannels, visibleLiveGroups) {
        value = withContext(Dispatchers.Default) {
            liveSections(visibleLiveGroups, liveChannels)
        }
    }

    // Computed in composition, not in the background, and only when the list it is keyed on
    // changes.
    val latestMovies = remember(movies) { TouchCatalog.newestMovies(movies) }
    val latestSeries = remember(series) { TouchCatalog.newestSeries(series) }
    // Reading the history version registers the dependency, so Continue Watching
    // refreshes when the history changes.
    val watchVersion = WatchHistoryRepository.version
    // Also keyed on channels, so reloading a playlist recomputes Continue Watching even without a
    // history change.
    val continueWatching = remember(watchVersion, channels) { WatchHistoryRepository.getContinueWatching() }

    // Recomputed on every recomposition and passed to both the rail and the bottom bar.
    val destinations = TouchLayoutRules.destinationsFor(device)

    // Web sources from the source registry, re-read when the destination changes.
    val webSources = remember(screen) {
        // Registry changes made while the screen stays the same appear only after the screen
        // changes again.
        TouchCatalog.webSources(SourceRegistryHolder.registry(context).list())
    }

    // A different message restarts the effect and its 3500 ms timer; setting the same text again
    // leaves the state unchanged, so the timer is not reset.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(3500)
            toast = null
        }
    }

    // The opener and hub are created once per composition and reused by openSource and the
    // browser's playback callback.
    val sourceOpener = remember { SourceRegistryHolder.opener(context) }
    val providerHub = remember { SourceRegistryHolder.hub(context) }
    val openSource: (ManagedSource) -> Unit = { site ->
        when (val decision = sourceOpener.decide(site.id)) {
            is OpenDecision.InApp -> browser = decision.title to decision.url
            is OpenDecision.External -> {
                // The last argument selects Turkish text. A non-null result is shown as a toast;
                // null leaves any current toast in place.
                val msg = openExternally(context, decision.url, lang == Lang.TR)
                if (msg != null) toast = msg
            }
            is OpenDecision.Blocked -> toast = blockedText(lang, decision)
        }
    }

    // Shared by both shells. Any switch resets transient detail state so the
    // target section opens on its root list.
    val navigate = { destination: TouchLayoutRules.Destination ->
        screen = destination
        settingsVisible = false
        selectedSeries = null
        selectedMovieCategory = null
        selectedLiveCategory = null
    }

    // System Back: settings close → series detail → Home. Never exits the app.
    BackHandler(enabled = settingsVisible || selectedSeries != null || screen != TouchLayoutRules.Destination.HOME) {
        // The branch order matches the enabled condition. On the Home root the handler is
        // disabled, so Back falls through to the default handling. Setting screen directly skips
        // navigate, so movie and live category selections survive until the next navigate clears
        // them.
        when {
            settingsVisible -> settingsVisible = false
            selectedSeries != null -> selectedSeries = null
            else -> screen = TouchLayoutRules.Destination.HOME
        }
    }

    // With settings open, the lock check applies to SETTINGS instead of the current destination;
    // screen.menu may be null, which activeMenu?.let accounts for.
    val activeMenu = if (settingsVisible) MenuItem.SETTINGS else screen.menu

    // One lambda serves both layouts; only one layout branch is composed at a time, so its content
    // appears once.
    val sectionContent: @Composable () -> Unit = {
        val itemLocked = locked(activeMenu, unlocked)
        if (itemLocked) {
            // Success adds the active item to unlocked, so the next recomposition shows the
            // section. Cancel goes Home through navigate, which also closes settings.
            PinPrompt(
                lang,
                onSuccess = { activeMenu?.let { unlocked = unlocked + it } },
                onCancel = { navigate(TouchLayoutRules.Destination.HOME) },
            )
        } else if (settingsVisible) {
            // Choosing a channel from settings starts playback in the same fullscreen host as the
            // other screens.
            SettingsScreen(
                viewModel,
                scope,
                lang,
                updateManager,
                {},
                { selectedChannel -> playback = selectedChannel },
            )
        } else when (screen) {
            // Each Home row is passed as null when its section is locked. Continue Watching is
            // hidden if either Movies or Series is locked, since its entries can come from both.
            // onOpenSeries sets state by hand instead of calling navigate, because navigate would
            // clear selectedSeries.
            TouchLayoutRules.Destination.HOME -> TouchHomeScreen(
                device = device,
                lang = lang,
                loading = viewModel.loading,
                data = TouchHomeData(
                    continueWatching = continueWatching.takeIf { !locked(MenuItem.MOVIES, unlocked) && !locked(MenuItem.SERIES, unlocked) },
                    favorites = FavoritesRepository.favorites.takeIf { !locked(MenuItem.FAVORITES, unlocked) },
                    newestMovies = latestMovies.takeIf { !locked(MenuItem.MOVIES, unlocked) },
                    newestSeries = latestSeries.takeIf { !locked(MenuItem.SERIES, unlocked) },
                ),
                onGo = { destination -> navigate(destination) },
                onOpenSeries = { selected ->
                    screen = TouchLayoutRules.Destination.SERIES
                    settingsVisible = false
                    selectedSeries = selected
                },
                onPlay = { channel -> playback = channel },
                onResume = { entry ->
                    val channel = viewModel.channels.firstOrNull { it.url == entry.url }
                        ?: Channel(entry.name, entry.group, entry.url, entry.logo)
                    playback = channel
                },
            )

            // Example: 500 movies and 12 visible groups with sections still empty count as
            // loading. If every group is hidden, visibleMovieGroups is empty and the screen shows
            // empty sections instead of a spinner.
            TouchLayoutRules.Destination.MOVIES -> {
                // Sections trail the movie list by one background pass. Movies present with visible
                // groups but no sections yet is treated as still loading.
                val loadingState = viewModel.loading ||
                    (movies.isNotEmpty() && visibleMovieGroups.isNotEmpty() && movieSections.isEmpty())
                TouchMoviesScreen(device, lang, loadingState, movieSections, selectedMovieCategory,
                    { selectedMovieCategory = it }, { playback = it })
            }

            // Series have no sections stage, so only the view model's loading flag is passed.
            TouchLayoutRules.Destination.SERIES -> TouchSeriesScreen(
                device, lang, viewModel.loading, series, selectedSeries, { selectedSeries = it }, { playback = it }
            )

            // openSource picks between the in-app browser, an external launch and a blocked notice
            // for the tapped source.
            TouchLayoutRules.Destination.EXTENSIONS -> TouchSourcesScreen(device, lang, webSources, openSource)

            TouchLayoutRules.Destination.LIVE -> {
                // Same rule as movies: live channels present with visible groups but no sections
                // yet counts as loading.
                val loadingState = viewModel.loading ||
                    (liveChannels.isNotEmpty() && visibleLiveGroups.isNotEmpty() && liveSections.isEmpty())
                // Selected live category survives recomposition but is cleared by navigate.
                TouchLiveScreen(device, lang, loadingState, liveSections, selectedLiveCategory,
                    { selectedLiveCategory = it }, { playback = it })
            }

            TouchLayoutRules.Destination.FAVORITES -> {
                // Favorites come straight from the repository, not from a derived list.
                FavoritesScreen(FavoritesRepository.favorites, lang) { channel -> playback = channel }
            }

            // Settings opens over the More destination without changing screen, so Back closes
            // settings and returns to More.
            TouchLayoutRules.Destination.MORE -> TouchMoreScreen(
                lang = lang,
                onOpenSettings = { settingsVisible = true },
                onOpenSources = { navigate(TouchLayoutRules.Destination.EXTENSIONS) },
                onOpenLive = { navigate(TouchLayoutRules.Destination.LIVE) },
                onChooseAgain = onChooseAgain,
                onUseClassicUi = onUseClassicUi,
            )

            else -> TouchPlaceholder(
                destinationLabel(screen, lang),
                localized(lang, "Bu bölüm mobil arayüze sonraki aşamada eklenecek.", "This section comes to the mobile interface later.")
            )
        }
    }

    // Children draw in order, so the browser covers the shell, playback covers the browser, and
    // the toast sits above everything.
    Box(Modifier.fillMaxSize()) {
        if (device == DeviceClass.TABLET) {
            // Tablet: navigation rail on the left, content beside it.
            Row(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                // Rail selection uses the same navigate as the bottom bar, so both reset detail
                // state the same way.
                TouchRail(destinations, screen, lang, onSelect = navigate)
                Box(
                    Modifier.weight(1f).fillMaxSize()
                        .padding(TouchLayoutRules.paddingDp(device).dp),
                ) { sectionContent() }
            }
        } else {
            // Only the top and side insets are reserved; the bottom bar handles the bottom edge.
            Column(
                Modifier.fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
            ) {
                Box(
                    Modifier.weight(1f).fillMaxWidth()
                        .padding(horizontal = TouchLayoutRules.paddingDp(device).dp),
                ) { sectionContent() }
                // Placed after the weighted content box, so it keeps its own height and the
                // content takes the rest.
                TouchBottomBar(destinations, screen, lang, onSelect = navigate)
            }
        }

        // Non-null browser state shows the browser with the stored title and URL; the close
        // callback clears it.
        browser?.let { (title, url) ->
            InAppBrowserScreen(
                lang,
                title,
                url,
                { browser = null },
                { providerId, itemId, pageTitle, target, report ->
                    launchProviderPlayback(
                        scope,
                        providerHub,
                        providerId,
                        itemId,
                        pageTitle,
                        lang == Lang.TR,
                        { channel ->
                            browser = null
                            // Both writes happen in one callback: the browser is removed and
                            // playback shown in the same frame.
                            playback = channel
                        },
                        report,
                        target,
                        context,
                    )
                },
                true,
            )
        }

        // Fullscreen playback over the shell.
        playback?.let { channel ->
            TouchPlaybackHost(
                channel = channel,
                vm = viewModel,
                lang = lang,
                onReplace = { playback = it },
                onDismiss = { playback = null },
            )
        }

        // Padding before background acts as an outer margin; padding after it is the inner spacing
        // of the pill.
        toast?.let { message ->
            Text(
                text = message,
                modifier = Modifier.align(Alignment.BottomCenter)
                    .padding(start = 16.dp, end = 16.dp, bottom = 96.dp)
                    .background(Color(0xE6202020), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                color = Color.White,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * PIN enabled state, the per-item lock check and the session unlock set are combined by
 * TouchCatalog.isLocked; a null item is passed through as is.
 */
private fun locked(item: MenuItem?, unlocked: Set<MenuItem>): Boolean =
    TouchCatalog.isLocked(item, PinManager.isEnabled(), PinManager::isLocked, unlocked)

/**
 * Any language other than TR gets the English text.
 */
private fun localized(lang: Lang, tr: String, en: String): String =
    if (lang == Lang.TR) tr else en

/** "More" hub: Live TV / Sources / Settings plus the interface switches. */
@Composable
private fun TouchMoreScreen(
    lang: Lang,
    onOpenSettings: () -> Unit,
    onOpenSources: () -> Unit,
    onOpenLive: () -> Unit,
    onChooseAgain: () -> Unit,
    onUseClassicUi: () -> Unit,
) {
    // Scrollable so all five buttons and the note stay reachable on short screens.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(localized(lang, "Daha Fazla", "More"), style = MaterialTheme.typography.headlineSmall)
        TouchMoreButton(localized(lang, "📺 Canlı TV", "📺 Live TV"), onOpenLive)
        TouchMoreButton(localized(lang, "🧩 Kaynaklar", "🧩 Sources"), onOpenSources)
        TouchMoreButton(localized(lang, "⚙ Ayarlar", "⚙ Settings"), onOpenSettings)
        TouchMoreButton(
            localized(lang, "🔁 Arayüz seçimi (TV / Mobil / Tablet)", "🔁 Choose interface (TV / Mobile / Tablet)"),
            onChooseAgain,
            outlined = true,
        )
        TouchMoreButton(
            localized(lang, "📺 Klasik (TV) arayüz — bu oturum", "📺 Classic (TV) interface — this session"),
            onUseClassicUi,
            outlined = true,
        )
        Text(
            localized(
                lang,
                "Spor, Dünya TV, AceStream ve diğer bölümler için Klasik (TV) arayüzü kullanılabilir.",
                "Use the Classic (TV) interface for Sports, World TV, AceStream and other sections.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun TouchMoreButton(text: String, onClick: () -> Unit, outlined: Boolean = false) {
    // One interaction source is shared by the focus ring, the hover effect and the button, so all
    // three react to the same focus, hover and press events.
    val source = remember { MutableInteractionSource() }
    // heightIn keeps each button at least 48 dp tall while letting longer labels grow it.
    val base = Modifier.touchFocusRing(source, RoundedCornerShape(50)).touchHover(source)
        .fillMaxWidth().heightIn(min = 48.dp)
    if (outlined) {
        OutlinedButton(onClick, base, interactionSource = source) { Text(text) }
    } else {
        Button(onClick, base, interactionSource = source) { Text(text) }
    }
}

/**
 * Used by the when fallback for destinations that have no touch screen yet, with the destination
 * label as title.
 */
@Composable
private fun TouchPlaceholder(title: String, text: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text(text, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}
