/*
 * Builds the app's root Compose screen. SilaTvApp keeps all navigation, search, dialog and
 * playback state as remembered MutableState objects. It starts the data stores and the active
 * source, then derives from MainViewModel's channel list the group strip, per-group counts and
 * logos, the series catalog and the channel list for the selected menu. SilaTvAppContent draws
 * this as a sidebar, an optional group column, a header with search and actions, the section
 * chosen by selectedMenu, and overlays stacked in one Box: update dialogs, the player, a
 * new-content banner and the mode and exit dialogs. Children navigate by writing the shared states
 * directly, and recomposition carries each change back through the derived lists. Back presses are
 * handled in layers: a selected series is cleared first, then a group filter, then BackPolicy
 * chooses between clearing search, going home, arming the exit hint or letting the system exit.
 */
package com.eltedor.silatvpro

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.data.AceStreamResolver
import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.data.CategorySections
import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.data.MediaHealthStore
import com.eltedor.silatvpro.data.NewlyAddedStore
import com.eltedor.silatvpro.data.world.WorldTvFavoritesStore
import com.eltedor.silatvpro.engine.ContentType
import com.eltedor.silatvpro.engine.GroupEngine
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.menuLabel
import com.eltedor.silatvpro.i18n.menuLabelText
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.player.AloulaResolver
import com.eltedor.silatvpro.player.PlayerMode
import com.eltedor.silatvpro.player.PlayerScreen
import com.eltedor.silatvpro.player.YouTubePlayerScreen
import com.eltedor.silatvpro.player.YouTubeResolver
import com.eltedor.silatvpro.provider.BackPolicy
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.repository.LastLiveChannelStore
import com.eltedor.silatvpro.repository.WatchHistoryRepository
import com.eltedor.silatvpro.search.SmartSearch
import com.eltedor.silatvpro.security.PinManager
import com.eltedor.silatvpro.ui.components.ConfirmDialog
import com.eltedor.silatvpro.ui.components.FocusableSidebarButton
import com.eltedor.silatvpro.ui.components.GroupSidebarColumn
import com.eltedor.silatvpro.ui.components.IconSearch
import com.eltedor.silatvpro.ui.components.QuickSettingsButton
import com.eltedor.silatvpro.ui.components.deleteIcon
import com.eltedor.silatvpro.ui.components.iconClose
import com.eltedor.silatvpro.ui.components.iconPower
import com.eltedor.silatvpro.ui.components.iconSearch
import com.eltedor.silatvpro.ui.components.menuIcon
import com.eltedor.silatvpro.ui.dialog.AceStreamDialog
import com.eltedor.silatvpro.ui.dialog.AceStreamTestScreen
import com.eltedor.silatvpro.ui.dialog.MovieDetailDialog
import com.eltedor.silatvpro.ui.dialog.PinPrompt
import com.eltedor.silatvpro.ui.dialog.UpdateDialogs
import com.eltedor.silatvpro.ui.screens.AllCategoriesHiddenPanel
import com.eltedor.silatvpro.ui.screens.CategoryManagementScreen
import com.eltedor.silatvpro.ui.screens.ChannelListScreen
import com.eltedor.silatvpro.ui.screens.ExtensionsScreen
import com.eltedor.silatvpro.ui.screens.FavoritesScreen
import com.eltedor.silatvpro.ui.screens.HomeScreen
import com.eltedor.silatvpro.ui.screens.LocalMediaScreen
import com.eltedor.silatvpro.ui.screens.MovieScreen
import com.eltedor.silatvpro.ui.screens.MultiViewScreen
import com.eltedor.silatvpro.ui.screens.NewlyAddedScreen
import com.eltedor.silatvpro.ui.screens.PlatformsScreen
import com.eltedor.silatvpro.ui.screens.SearchScreen
import com.eltedor.silatvpro.ui.screens.SeriesScreen
import com.eltedor.silatvpro.ui.screens.SettingsScreen
import com.eltedor.silatvpro.ui.screens.WorldTvScreen
import com.eltedor.silatvpro.ui.theme.NavMenuController
import com.eltedor.silatvpro.update.UpdateManager
import com.eltedor.silatvpro.update.UpdateManifest
import com.eltedor.silatvpro.update.UpdateUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root composable. onReady fires at most once, when model.loading goes from true back to false; if
 * loading is false on the first composition and never turns true, onReady is not called. All state
 * below is held with remember, so it lasts while this composable stays in composition but is not
 * saved across activity recreation.
 */
@Composable
fun SilaTvApp(onReady: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both objects are created with the application context rather than the activity, and remember
    // has no keys, so every later recomposition reuses the same instances.
    val model = remember { MainViewModel(context.applicationContext) }
    val updateManager = remember { UpdateManager(context.applicationContext) }
    // Update flows become Compose State here; their values are read only inside SilaTvAppContent,
    // where UpdateDialogs is drawn.
    val updateState = updateManager.state.collectAsState()
    val successVersion = updateManager.successVersion.collectAsState()
    // Holds an update manifest raised from Settings; UpdateDialogs receives it while non-null, and
    // its dismiss callback sets it back to null.
    val pendingDialog = remember { mutableStateOf<UpdateManifest?>(null) }
    // Splash kapanışı: yükleme başladıktan SONRA bittiğinde onReady bir kez çağrılır.
    var loadStarted by remember { mutableStateOf(false) }
    var splashDone by remember { mutableStateOf(false) }
    // Keyed on model.loading, so it reruns on each change. Trace: a run with loading=true sets
    // loadStarted; a later run with loading=false sees loadStarted=true and splashDone=false,
    // marks splashDone and calls onReady. Any further true/false cycle skips onReady because
    // splashDone stays true.
    LaunchedEffect(model.loading) {
        if (model.loading) loadStarted = true
        else if (loadStarted && !splashDone) {
            splashDone = true
            onReady()
        }
    }
    // Otomatik güncelleme kontrolü yalnız uygulama hazır olduktan sonra çalışır.
    LaunchedEffect(splashDone) { if (splashDone) updateManager.checkAutomaticallyOnce() }
    // Initializes the persistent stores once, from a coroutine that starts after the first
    // composition, so the first frame is composed before these init calls run.
    LaunchedEffect(Unit) {
        FavoritesRepository.init(context)
        WorldTvFavoritesStore.init(context)
        CategoryManager.init(context)
        PinManager.init(context)
        WatchHistoryRepository.init(context)
        LastLiveChannelStore.init(context)
    }
    // Player overlay state: activeChannel is what to play and channelOpen is whether the overlay
    // shows. The overlay needs both; closing the player only clears channelOpen, so activeChannel
    // keeps the last channel.
    val activeChannel = remember { mutableStateOf<Channel?>(null) }
    val channelOpen = remember { mutableStateOf(false) }
    // Channels chosen in MultiViewScreen, kept up here so the selection survives while that screen
    // leaves composition during full-screen playback.
    val multiViewChannels = remember { mutableStateOf(emptyList<Channel>()) }
    val selectedMenu = remember { mutableStateOf(MenuItem.HOME) }
    // Menus unlocked by PIN in this composition; each correct PIN adds one item, and the set is
    // not persisted.
    val unlockedMenus = remember { mutableStateOf(emptySet<MenuItem>()) }
    // "__ALL__" is the no-group-filter sentinel; every reset and the group back handler compare
    // against this literal, so a real group with that exact name could not be told apart from it.
    val selectedGroup = remember { mutableStateOf("__ALL__") }
    val selectedSeries = remember { mutableStateOf<Series?>(null) }
    // Menu whose category management is open; a non-null value draws CategoryManagementScreen for
    // that menu.
    val categoryMenu = remember { mutableStateOf<MenuItem?>(null) }
    val movieDetail = remember { mutableStateOf<Channel?>(null) }
    // There are two separate queries. searchQuery drives the SEARCH menu. sectionQuery is the
    // header search field shared by the other searchable menus.
    val searchQuery = remember { mutableStateOf("") }
    val sectionQuery = remember { mutableStateOf("") }
    val sectionSearchOpen = remember { mutableStateOf(false) }
    val showAceStreamTest = remember { mutableStateOf(false) }
    val showModeDialog = remember { mutableStateOf(false) }
    val showExitDialog = remember { mutableStateOf(false) }
    val openQuickSettings = remember { mutableStateOf(false) }
    // Ayarlar dışına çıkılınca ayar navigasyonu kapanır.
    LaunchedEffect(selectedMenu.value) {
        if (selectedMenu.value != MenuItem.SETTINGS) openQuickSettings.value = false
    }
    // Reading WatchHistoryRepository.version and using it as a remember key makes hasHistory
    // recompute when history changes, not only when channels reload; hasHistory decides whether
    // the HOME mode button appears.
    val historyVersion = WatchHistoryRepository.version
    val hasHistory = remember(model.channels, historyVersion) { WatchHistoryRepository.getRecent().isNotEmpty() }
    val searchFocus = remember { FocusRequester() }
    // One-shot focus request: setting it true makes the effect below focus the header search
    // button once.
    val pendingSearchFocus = remember { mutableStateOf(false) }
    // Toggled by the "mode" dialog on HOME.
    val liteMode = remember { mutableStateOf(false) }
    // The flag is reset before focus is requested, so a later true value restarts the effect.
    // runCatching stops a failed request, such as when the search button is not in composition,
    // from throwing out of the effect.
    LaunchedEffect(pendingSearchFocus.value) {
        if (pendingSearchFocus.value) {
            pendingSearchFocus.value = false
            runCatching { searchFocus.requestFocus() }
        }
    }
    val lang = model.lang
    // Runs once: loads the active playlist source, then starts EPG loading only if the stored EPG
    // URL is non-blank. Both calls get a scope that Compose cancels when SilaTvApp leaves
    // composition.
    LaunchedEffect(Unit) {
        model.loadActiveSource(scope)
        if (model.epgUrlInput.isNotBlank()) model.loadEpgAuto(scope, model.epgUrlInput)
    }
    // Çıkış için ikinci geri basışı 2 sn bekler.
    val exitArmed = remember { mutableStateOf(false) }
    // Clears the exit hint two seconds after it is armed. Trace: Back at 0 s arms it; Back again
    // at 1.5 s finds exitArmed true, so BackPolicy yields EXIT and the root handler is disabled.
    // If instead the second press comes at 2.5 s, the flag is already false and the press only
    // arms the hint again.
    LaunchedEffect(exitArmed.value) {
        if (exitArmed.value) {
            delay(2000)
            exitArmed.value = false
        }
    }
    // Seçili menü gizlenirse ana sayfaya dönülür.
    LaunchedEffect(NavMenuController.hidden) {
        // Keyed on the hidden-menu set. When the current menu may no longer be shown, this resets
        // navigation like GO_HOME does, but it leaves the exit hint as it is.
        if (NavMenuController.mustLeave(selectedMenu.value)) {
            selectedMenu.value = MenuItem.HOME
            selectedGroup.value = "__ALL__"
            selectedSeries.value = null
            sectionQuery.value = ""
            sectionSearchOpen.value = false
        }
    }
    // Derives the root back action from three facts: whether HOME is selected, whether section
    // search is open or holds text, and whether the exit hint is armed. BackPolicy owns the
    // mapping.
    val rootAction = BackPolicy.rootAction(
        selectedMenu.value == MenuItem.HOME,
        sectionSearchOpen.value || sectionQuery.value.isNotBlank(),
        exitArmed.value
    )
    // In Compose, handlers registered later take precedence, so the two below run before this one
    // when they are enabled. Back therefore clears a selected series first, then a group filter,
    // and only then reaches this root handler. For EXIT this handler is disabled, so the press
    // goes on to the next enabled callback or the activity's default back handling.
    BackHandler(enabled = rootAction != BackPolicy.RootAction.EXIT) {
        handleRootAction(rootAction, context, lang, sectionQuery, sectionSearchOpen, selectedMenu, selectedGroup, selectedSeries, exitArmed)
    }
    BackHandler(enabled = selectedSeries.value != null) { selectedSeries.value = null }
    // Enabled only once no series is selected, so a single Back press never clears both the series
    // and the group.
    BackHandler(enabled = selectedSeries.value == null && selectedGroup.value != "__ALL__") { selectedGroup.value = "__ALL__" }

    // channelTypes maps a stream URL to a cached content type. Channels missing from it are
    // classified on the fly with GroupEngine.classify, the same fallback used in every filter
    // below.
    val channelTypes = model.channelTypes
    // The favorites count is read during composition and passed down as favoritesVersion, so a
    // change in count gives HomeScreen a new argument.
    val favoritesCount = FavoritesRepository.favorites.size
    // Only these four menus show a group strip; for any other menu the group list, logos and
    // counts below are empty.
    val showGroupStrip = listOf(MenuItem.LIVE, MenuItem.SPORTS, MenuItem.MOVIES, MenuItem.ACESTREAM).contains(selectedMenu.value)
    // Group strip: a localized "all" label first, then the sorted, distinct, non-blank groups of
    // this menu's channels that CategoryManager.visible keeps. In SPORTS a group is dropped when
    // its text after the last '|' is "haber" or "sinema", trimmed and case-insensitive. For
    // example, "TR | Haber" gives "haber" and is dropped; a group with no '|' is tested as a
    // whole. CategoryManager.version is a key, so hiding a category rebuilds the list.
    val groups = remember(model.channels, selectedMenu.value, channelTypes, lang, CategoryManager.version) {
        if (!showGroupStrip) emptyList()
        else listOf(t("all", lang)) + CategoryManager.visible(selectedMenu.value, model.channels.filter { channel ->
            val type = channelTypes[channel.url] ?: GroupEngine.classify(channel)
            GroupEngine.belongsToMenu(channel, selectedMenu.value, type)
        }.map { it.group }.filter { it.isNotBlank() }.filterNot {
            selectedMenu.value == MenuItem.SPORTS && it.substringAfterLast('|').trim().lowercase() in setOf("haber", "sinema")
        }.distinct().sorted())
    }
    // The series catalog is built only for SERIES. It uses non-live channels that are neither in a
    // hidden SERIES group nor flagged by GroupEngine.isDmaxContent.
    val seriesCatalog = remember(model.channels, selectedMenu.value, CategoryManager.version) {
        if (selectedMenu.value == MenuItem.SERIES) M3UEnrichment.buildSeries(model.channels.filter { channel -> !channel.isLive && !CategoryManager.isHidden(MenuItem.SERIES, channel.group) && !GroupEngine.isDmaxContent(channel) }) else emptyList()
    }
    // Logos come from the whole playlist, not only this menu's channels: each group gets the logo
    // of its first channel, in playlist order, that has a non-blank logo.
    val groupLogos = remember(model.channels, selectedMenu.value) {
        // Menü-özel grup logoları: grupların kanallarındaki ilk logolu kanaldan.
        if (!showGroupStrip) emptyMap()
        else model.channels.filter { it.logo.isNotBlank() && it.group.isNotBlank() }
            .groupBy { it.group }
            .mapValues { (_, chs) -> chs.first().logo }
    }
    // Counts are taken before any category hiding, so hidden groups still have counts here;
    // allGroupsHidden relies on this to tell hidden groups from absent ones.
    val groupCounts = remember(model.channels, selectedMenu.value, channelTypes) {
        // Menüdeki her grup için kanal sayısı.
        if (!showGroupStrip) emptyMap()
        else model.channels.filter { c ->
            val t = channelTypes[c.url] ?: GroupEngine.classify(c)
            GroupEngine.belongsToMenu(c, selectedMenu.value, t)
        }.filter { it.group.isNotBlank() }.groupingBy { it.group }.eachCount()
    }
    // Grup şeridi yalnız "Tümü" taşırken görünür gruplar varsa ya da Dizilerde bütün dizi grupları gizliyse true.
    val allGroupsHidden = remember(selectedMenu.value, groups, groupCounts, seriesCatalog, model.channels, channelTypes, CategoryManager.version) {
        when {
            showGroupStrip -> groups.size <= 1 && groupCounts.keys.any {
                !(it.isBlank() || selectedMenu.value == MenuItem.SPORTS && CategorySections.excludedFromSports(it))
            }
            selectedMenu.value == MenuItem.SERIES && seriesCatalog.isEmpty() -> {
                val seriesGroups = model.channels.asSequence()
                    .filter { channel ->
                        GroupEngine.belongsToMenu(channel, MenuItem.SERIES, channelTypes[channel.url] ?: GroupEngine.classify(channel))
                    }
                    .map { it.group }
                    .filter { it.isNotBlank() }
                    .toSet()
                seriesGroups.isNotEmpty() && seriesGroups.all { CategoryManager.isHidden(MenuItem.SERIES, it) }
            }
            else -> false
        }
    }
    // Search index over the full playlist, rebuilt only when the channel list changes. Both the
    // HOME search results and the SEARCH menu read from it.
    val smartSearchIndex = remember(model.channels) { SmartSearch.buildIndex(model.channels) }
    // Per-menu list handed to the content. It is empty for FAVORITES and HOME, which read their
    // own sources, and holds SmartSearch results for SEARCH. Otherwise it holds the menu's
    // channels narrowed to selectedGroup. Hidden categories are filtered out only in the "__ALL__"
    // view, so a hidden group chosen explicitly still lists its channels.
    val channelsAll = remember(model.channels, selectedMenu.value, selectedGroup.value, searchQuery.value, channelTypes, CategoryManager.version) {
        when (selectedMenu.value) {
            MenuItem.FAVORITES -> emptyList()
            MenuItem.HOME -> emptyList()
            MenuItem.SEARCH -> SmartSearch.search(smartSearchIndex, searchQuery.value)
            else -> model.channels.filter { channel ->
                val type = channelTypes[channel.url] ?: GroupEngine.classify(channel)
                GroupEngine.belongsToMenu(channel, selectedMenu.value, type)
            }.filter { channel ->
                selectedGroup.value == "__ALL__" || channel.group == selectedGroup.value
            }.filter { channel ->
                // "Tümü" görünümünde gizli kategorilerin kanalları listelenmez.
                selectedGroup.value != "__ALL__" || !CategoryManager.isHidden(selectedMenu.value, channel.group)
            }
        }
    }
    // RTL languages flip the layout direction of the whole content through LocalLayoutDirection.
    val layoutDirection = if (lang.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        // Mutable states are passed as MutableState objects rather than values, so the content and
        // its callbacks write the same states this function derives its lists from.
        SilaTvAppContent(
            updateManager, lang, context, model, channelsAll, scope, showGroupStrip, groups,
            groupCounts = groupCounts, groupLogos = groupLogos,
            selectedMenu = selectedMenu, selectedGroup = selectedGroup, selectedSeries = selectedSeries,
            searchText = sectionQuery, searchVisible = sectionSearchOpen, seriesList = seriesCatalog,
            allCategoriesHidden = allGroupsHidden, channelTypes = channelTypes, favoritesVersion = favoritesCount,
            searchIndex = smartSearchIndex, searchButtonFocus = searchFocus, modeSwitchAvailable = hasHistory,
            showAceStreamTest = showAceStreamTest, showModeDialog = showModeDialog,
            openQuickSettings = openQuickSettings, showExitDialog = showExitDialog,
            unlockedMenus = unlockedMenus, categoryMenu = categoryMenu, playingChannel = activeChannel,
            isPlaying = channelOpen, movieDetail = movieDetail, pendingManifest = pendingDialog,
            searchQuery = searchQuery, multiViewChannels = multiViewChannels, updateState = updateState,
            successVersion = successVersion, liteMode = liteMode
        )
    }
}

// Small state readers and writers used by the app shell, the root back-action
// handler, and the group filter predicates.
internal fun emptyAction() = Unit

/**
 * Plain readers and writers around MutableState.value with no logic of their own; each write
 * schedules recomposition of whatever read that state.
 */
private fun readUpdateManifest(state: MutableState<UpdateManifest?>): UpdateManifest? = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedChannel(state: MutableState<Channel?>): Channel? = state.value

private fun isPlayerVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * Passing false hides the player overlay but leaves the selected channel unchanged.
 */
internal fun setPlayerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readChannels(state: MutableState<List<Channel>>): List<Channel> = state.value

private fun readMenuItem(state: MutableState<MenuItem>): MenuItem = state.value

private fun readMenuItems(state: MutableState<Set<MenuItem>>): Set<MenuItem> = state.value

private fun readGroupFilter(state: MutableState<String>): String = state.value

internal fun readSelectedSeries(state: MutableState<Series?>): Series? = state.value

private fun readSectionMenu(state: MutableState<MenuItem?>): MenuItem? = state.value

private fun readPreviewChannel(state: MutableState<Channel?>): Channel? = state.value

private fun readSearchQuery(state: MutableState<String>): String = state.value

private fun readSectionSearch(state: MutableState<String>): String = state.value

private fun isSettingsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoginOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setLoginOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPinPrompt(state: MutableState<Boolean>): Boolean = state.value

private fun setPinPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isEpgOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setEpgOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAboutOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAboutOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isExitHintArmed(state: MutableState<Boolean>): Boolean = state.value

private fun setExitHintArmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Applies the action BackPolicy chose for a root Back press by writing the given states; it is
 * called from the root BackHandler in SilaTvApp.
 */
internal fun handleRootAction(
    action: BackPolicy.RootAction,
    context: Context,
    lang: Lang,
    sectionSearch: MutableState<String>,
    sectionSearchOpen: MutableState<Boolean>,
    menuItem: MutableState<MenuItem>,
    groupFilter: MutableState<String>,
    selectedSeries: MutableState<Series?>,
    exitHintArmed: MutableState<Boolean>
) {
    when (action) {
        // Clearing the section search also closes the search field, but the menu item, group
        // filter and selected series stay as they are.
        BackPolicy.RootAction.CLEAR_SECTION_SEARCH -> {
            setSectionSearch(sectionSearch, "")
            setSearchOpen(sectionSearchOpen, false)
        }
        // GO_HOME resets menu, group, series and section search together, and also disarms the
        // exit hint.
        BackPolicy.RootAction.GO_HOME -> {
            setMenuItem(menuItem, MenuItem.HOME)
            setGroupFilter(groupFilter, "__ALL__")
            setSelectedSeries(selectedSeries, null)
            setSectionSearch(sectionSearch, "")
            setSearchOpen(sectionSearchOpen, false)
            setExitHintArmed(exitHintArmed, false)
        }
        BackPolicy.RootAction.ARM_EXIT_HINT -> {
            setExitHintArmed(exitHintArmed, true)
            // The hint text is chosen here by comparing lang with Lang.TR rather than through t(),
            // so every other language gets the English text.
            Toast.makeText(context, if (lang == Lang.TR) "Çıkmak için tekrar Geri'ye basın" else "Press Back again to exit", Toast.LENGTH_SHORT).show()
        }
        // EXIT has an empty body: the root BackHandler is disabled whenever this action is chosen,
        // so that handler never calls this function with it.
        BackPolicy.RootAction.EXIT -> {
        }
    }
}

private fun clearSeriesSelection(state: MutableState<Series?>) {
    setSelectedSeries(state, null)
}

private fun resetGroupFilter(state: MutableState<String>) {
    setGroupFilter(state, "__ALL__")
}

/**
 * Uses the same menu test as the filters in SilaTvApp: the cached content type for the URL, or
 * GroupEngine.classify when the map has none.
 */
private fun belongsToSeries(types: Map<String, ContentType>, channel: Channel): Boolean {
    return GroupEngine.belongsToMenu(channel, MenuItem.SERIES, types[channel.url] ?: GroupEngine.classify(channel))
}

private fun channelGroup(channel: Channel): String = channel.group

private fun isNonBlank(value: String): Boolean = value.isNotBlank()

// Main content of the SilaTvApp screen: side menu, optional group list, top bar with
// search, the active section, and the overlays (player, dialogs, banners).
@Composable
private fun SilaTvAppContent(
    updateManager: UpdateManager,
    lang: Lang,
    context: Context,
    model: MainViewModel,
    channels: List<Channel>,
    scope: CoroutineScope,
    showGroupSidebar: Boolean,
    groups: List<String>,
    groupCounts: Map<String, Int>,
    groupLogos: Map<String, String>,
    selectedMenu: MutableState<MenuItem>,
    selectedGroup: MutableState<String>,
    selectedSeries: MutableState<Series?>,
    searchText: MutableState<String>,
    searchVisible: MutableState<Boolean>,
    seriesList: List<Series>,
    allCategoriesHidden: Boolean,
    channelTypes: Map<String, ContentType>,
    favoritesVersion: Int,
    searchIndex: List<SmartSearch.Entry>,
    searchButtonFocus: FocusRequester,
    modeSwitchAvailable: Boolean,
    showAceStreamTest: MutableState<Boolean>,
    showModeDialog: MutableState<Boolean>,
    openQuickSettings: MutableState<Boolean>,
    showExitDialog: MutableState<Boolean>,
    unlockedMenus: MutableState<Set<MenuItem>>,
    categoryMenu: MutableState<MenuItem?>,
    playingChannel: MutableState<Channel?>,
    isPlaying: MutableState<Boolean>,
    movieDetail: MutableState<Channel?>,
    pendingManifest: MutableState<UpdateManifest?>,
    searchQuery: MutableState<String>,
    multiViewChannels: MutableState<List<Channel>>,
    updateState: State<UpdateUiState>,
    successVersion: State<String?>,
    liteMode: MutableState<Boolean>
) {
    // Children of this Box are drawn in order. Everything after the Row (update dialogs, player
    // overlay, banner, AceStream test screen and dialogs) is drawn over the main layout.
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            val configuration = LocalConfiguration.current
            // The sidebar is 164 dp wide when the screen is narrower than 600 dp and 196 dp
            // otherwise. BoxWithConstraints supplies the height that sidebarContent uses to size
            // its menu column.
            BoxWithConstraints(
                Modifier
                    .width(if (configuration.screenWidthDp < 600) 164.dp else 196.dp)
                    .fillMaxHeight()
            ) {
                sidebarContent(lang, selectedMenu, selectedGroup, selectedSeries, searchText, searchVisible)
            }

            // Shown only for strip menus that have at least one real group besides the "all"
            // entry; the callback writes the chosen group straight into selectedGroup.
            if (showGroupSidebar && groups.size > 1) {
                GroupSidebarColumn(
                    groups,
                    selectedGroup.value,
                    groupCounts,
                    groupLogos,
                    false,
                    true,
                    lang,
                    { selectedGroup.value = it }
                )
            }

            Column(
                Modifier
                    .fillMaxSize()
                    .padding(10.dp)
            ) {
                // The header search field exists only for these menus. SEARCH takes its query
                // through SearchScreen's own parameters instead.
                val showSearch = listOf(
                    MenuItem.HOME,
                    MenuItem.LIVE,
                    MenuItem.SPORTS,
                    MenuItem.MOVIES,
                    MenuItem.SERIES,
                    MenuItem.ACESTREAM
                ).contains(selectedMenu.value)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        menuLabelText(selectedMenu.value, lang),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (selectedMenu.value == MenuItem.ACESTREAM) {
                            IconButton(onClick = { showAceStreamTest.value = true }) {
                                Text("\uD83E\uDDEA")
                            }
                        }
                        if (showSearch) {
                            // The button opens or closes the field; closing also clears its text,
                            // so a hidden field never keeps filtering the list.
                            IconButton(
                                onClick = {
                                    searchVisible.value = !searchVisible.value
                                    if (!searchVisible.value) searchText.value = ""
                                },
                                modifier = Modifier
                                    .focusRequester(searchButtonFocus)
                                    .semantics { contentDescription = t("search_hint", lang) }
                            ) {
                                Icon(
                                    IconSearch,
                                    contentDescription = null,
                                    tint = if (searchVisible.value) MaterialTheme.colorScheme.primary else LocalContentColor.current
                                )
                            }
                        }
                        // Category management for the section on screen, where its group strip shows.
                        if (showGroupSidebar && groups.size > 1) {
                            // Opens category management for the menu on screen by copying
                            // selectedMenu into categoryMenu.
                            TextButton(onClick = { copyMenuToPending(selectedMenu, categoryMenu) }) {
                                Text("🗂 " + t("cat_manage_button", lang))
                            }
                        }
                        // The mode switch appears only on HOME, and only when watch history has
                        // entries.
                        if (selectedMenu.value == MenuItem.HOME && modeSwitchAvailable) {
                            IconButton(onClick = { showModeDialog.value = true }) {
                                Text(t("mode", lang))
                            }
                        }
                        // Edit Home moves to SETTINGS with navigation reset and raises
                        // openQuickSettings. SettingsScreen receives that flag, and the effect in
                        // SilaTvApp lowers it as soon as another menu is chosen.
                        QuickSettingsButton(lang, onEditHome = {
                            selectedMenu.value = MenuItem.SETTINGS
                            selectedGroup.value = "__ALL__"
                            selectedSeries.value = null
                            searchText.value = ""
                            searchVisible.value = false
                            openQuickSettings.value = true
                        })
                        // Exit only raises showExitDialog; the app finishes only from the
                        // confirmation dialog drawn further down.
                        IconButton(onClick = { showExitDialog.value = true }) {
                            Text(
                                "\uD83D\uDEAA",
                                modifier = Modifier.semantics { contentDescription = t("exit_app", lang) }
                            )
                        }
                    }
                }

                // searchFocused is remembered inside this branch, so closing the field discards it
                // and reopening the field starts unfocused.
                if (showSearch && searchVisible.value) {
                    val searchFocused = remember { mutableStateOf(false) }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (searchFocused.value) MaterialTheme.colorScheme.surface
                                else MaterialTheme.colorScheme.surfaceVariant
                            )
                            .border(
                                if (searchFocused.value) 2.5.dp else 1.5.dp,
                                if (searchFocused.value) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                RoundedCornerShape(10.dp)
                            )
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            IconSearch,
                            contentDescription = t("search_hint", lang),
                            modifier = Modifier.size(22.dp),
                            tint = if (searchFocused.value) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.width(10.dp))
                        Box(Modifier.weight(1f)) {
                            // While the text is blank, the placeholder is drawn beneath the text
                            // field in the same Box, since the field draws no hint of its own.
                            if (searchText.value.isBlank()) {
                                Text(
                                    t("search_hint", lang),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 15.sp
                                )
                            }
                            BasicTextField(
                                value = searchText.value,
                                onValueChange = { searchText.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .onFocusChanged { searchFocused.value = it.isFocused },
                                textStyle = TextStyle(
                                    color = MaterialTheme.colorScheme.onBackground,
                                    fontSize = 16.sp
                                ),
                                singleLine = true
                            )
                        }
                    }
                }

                // The header query is trimmed and tokenized once per composition. When tokenize
                // yields no tokens, the lists below are used unfiltered.
                val query = searchText.value.trim()
                val tokens = SmartSearch.tokenize(query)
                // Keyed on the trimmed query rather than the raw text, so typing only leading or
                // trailing spaces does not run the filter again.
                val searchedChannels = remember(channels, query) {
                    if (tokens.isEmpty()) channels else channels.filter { matchesSearch(tokens, it) }
                }
                // Series are matched by name only, and this filter is not remembered, so it runs
                // on every composition.
                val searchedSeries = if (tokens.isEmpty()) {
                    seriesList
                } else {
                    seriesList.filter { SmartSearch.matchesName(it.name, tokens) }
                }

                // Media health filtering applies to LIVE and SPORTS (both use the LIVE section),
                // MOVIES and SERIES; for any other menu the value is null and filtering is off.
                val healthSection = when (selectedMenu.value) {
                    MenuItem.LIVE, MenuItem.SPORTS -> MediaHealthStore.Section.LIVE
                    MenuItem.MOVIES -> MediaHealthStore.Section.MOVIE
                    MenuItem.SERIES -> MediaHealthStore.Section.SERIES
                    else -> null
                }

                // Stream URLs reported as dead for the current section.
                val hiddenUrls = remember(selectedMenu.value) { mutableStateOf(emptySet<String>()) }
                // Reruns when the health section or the group changes, not when the search text
                // changes, so the dead-URL lookup covers searchedChannels as they were in the
                // composition that launched it. hiddenUrls is remembered with the menu as key, so
                // it starts empty after each menu change.
                LaunchedEffect(healthSection, selectedGroup.value) {
                    hiddenUrls.value = if (healthSection == null) {
                        emptySet()
                    } else {
                        MediaHealthStore.deadUrls(context, healthSection, searchedChannels.map { it.url })
                    }
                    // Then the section's streams are probed (at most 40, on a cooldown) and the
                    // probe's verdict replaces the set.
                    refreshChannelHealth(healthSection, context, hiddenUrls, searchedChannels)
                }

                // Defaults to the lowest season key and resets whenever another series is
                // selected. For example, seasons keyed 3, 1 and 2 start at 1; with no series or no
                // seasons the value is null.
                val selectedSeason = remember(selectedSeries.value) {
                    mutableStateOf(selectedSeries.value?.seasons?.keys?.minOrNull())
                }
                // Keyed on the series' name and group title plus the season, so a new Series
                // object for the same series does not rerun it.
                LaunchedEffect(
                    healthSection,
                    selectedSeries.value?.name,
                    selectedSeries.value?.groupTitle,
                    selectedSeason.value
                ) {
                    // Leaves unless a series is open while the section is SERIES.
                    val series = selectedSeries.value ?: return@LaunchedEffect
                    if (healthSection != MediaHealthStore.Section.SERIES) return@LaunchedEffect
                    // Episode URLs of the chosen season are looked up and added to hiddenUrls as a
                    // union, keeping the channel-level dead URLs found by the effect above.
                    val episodes = selectedSeason.value?.let { series.seasons[it] }.orEmpty()
                    hiddenUrls.value = hiddenUrls.value +
                        MediaHealthStore.deadUrls(context, healthSection, episodes.map { it.url })
                    refreshSeriesHealth(healthSection, context, selectedSeries, selectedSeason, hiddenUrls)
                }

                // Dead streams are hidden, except in Australian groups.
                val visibleChannels = remember(hiddenUrls.value, searchedChannels) {
                    // With an empty set, searchedChannels is returned as is, without filtering.
                    if (hiddenUrls.value.isEmpty()) {
                        searchedChannels
                    } else {
                        searchedChannels.filterNot { it.url in hiddenUrls.value && !isAustraliaGroup(it.group) }
                    }
                }

                // A PIN-locked menu stays locked until unlocked in this session.
                val pinLocked = PinManager.isEnabled() &&
                    PinManager.isLocked(selectedMenu.value.name) &&
                    !unlockedMenus.value.contains(selectedMenu.value)

                // Category management is drawn in this column, before the section content,
                // whenever categoryMenu is set. allGroups lists groups from the whole playlist;
                // the menu passed last tells the screen which section to manage, and closing it
                // sets categoryMenu back to null.
                categoryMenu.value?.let { menu ->
                    val allGroups = remember(model.channels) {
                        model.channels
                            .map { it.group }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .sorted()
                    }
                    CategoryManagementScreen(
                        allGroups,
                        lang,
                        { categoryMenu.value = null },
                        model.channels,
                        channelTypes,
                        menu
                    )
                }

                // Checks run in this order: a PIN lock comes before the hidden-categories panel,
                // which comes before the section. A correct PIN adds this menu to unlockedMenus,
                // and cancelling returns to HOME.
                if (pinLocked) {
                    PinPrompt(
                        lang,
                        { unlockedMenus.value = unlockedMenus.value + selectedMenu.value },
                        { selectedMenu.value = MenuItem.HOME }
                    )
                } else if (allCategoriesHidden) {
                    // The panel's action opens category management for the current menu.
                    AllCategoriesHiddenPanel(lang, { categoryMenu.value = selectedMenu.value })
                } else {
                    when (selectedMenu.value) {
                        MenuItem.FAVORITES -> {
                            // FavoritesRepository entries come first, so when both stores hold the
                            // same URL, distinctBy keeps the FavoritesRepository entry.
                            val favorites = (FavoritesRepository.favorites + WorldTvFavoritesStore.favorites)
                                .distinctBy { it.url }
                            FavoritesScreen(favorites, lang, { channel ->
                                val series = model.findSeries(channel)
                                // A favorite that model.findSeries maps to a series switches to
                                // SERIES with that series selected; any other favorite opens the
                                // movie detail dialog.
                                if (series != null) {
                                    selectedMenu.value = MenuItem.SERIES
                                    selectedSeries.value = series
                                } else {
                                    movieDetail.value = channel
                                }
                            })
                        }
                        MenuItem.HOME -> {
                            // HOME shows its dashboard only while the header query is blank. With
                            // text, it lists SmartSearch results from the whole index, because
                            // channelsAll is empty for HOME.
                            if (query.isBlank()) {
                                HomeScreen(
                                    model.channels,
                                    channelTypes,
                                    favoritesVersion,
                                    model.loading,
                                    lang,
                                    { item ->
                                        selectedMenu.value = item
                                        // Navigating from a home tile resets group, series and
                                        // header search the same way a sidebar press does.
                                        selectedGroup.value = "__ALL__"
                                        selectedSeries.value = null
                                        searchText.value = ""
                                        searchVisible.value = false
                                    },
                                    { channel ->
                                        playingChannel.value = channel
                                        isPlaying.value = true
                                    },
                                    { movieDetail.value = it },
                                    model.lastUpdate
                                )
                            } else {
                                // Results are remembered per index and trimmed query.
                                val results = remember(searchIndex, query) {
                                    SmartSearch.search(searchIndex, query)
                                }
                                ChannelListScreen(
                                    MenuItem.HOME,
                                    results,
                                    model.epgPrograms,
                                    lang,
                                    model.loading,
                                    { channel ->
                                        playingChannel.value = channel
                                        isPlaying.value = true
                                    }
                                )
                            }
                        }
                        // SEARCH keeps its own query state and receives channelsAll, which
                        // SilaTvApp has already computed as SmartSearch results for that query.
                        MenuItem.SEARCH -> {
                            SearchScreen(
                                searchQuery.value,
                                { searchQuery.value = it },
                                channels,
                                model.epgPrograms,
                                lang,
                                { channel ->
                                    playingChannel.value = channel
                                    isPlaying.value = true
                                }
                            )
                        }
                        // Movies get visibleChannels: this menu's channels after group,
                        // header-search and dead-stream filtering.
                        MenuItem.MOVIES -> {
                            MovieScreen(visibleChannels, model.loading, lang, { movieDetail.value = it })
                        }
                        // Season changes from the series screen write selectedSeason, which reruns
                        // the episode health effect above.
                        MenuItem.SERIES -> {
                            SeriesScreen(
                                searchedSeries,
                                selectedSeries.value,
                                lang,
                                { selectedSeries.value = it },
                                { selectedSeries.value = null },
                                { channel ->
                                    playingChannel.value = channel
                                    isPlaying.value = true
                                },
                                { selectedSeason.value = it }
                            )
                        }
                        // Platforms, like the home screen, receives the full playlist rather than
                        // a menu-filtered list.
                        MenuItem.PLATFORMS -> {
                            PlatformsScreen(
                                model.channels,
                                lang,
                                { channel ->
                                    playingChannel.value = channel
                                    isPlaying.value = true
                                },
                                { movieDetail.value = it }
                            )
                        }
                        MenuItem.NEW_ADDED -> {
                            // Set of playlist identities (stream URLs), used to drop Newly Added
                            // entries whose channel is no longer in the playlist.
                            val currentIds = remember(model.channels) {
                                model.channels.mapTo(HashSet()) { newlyAddedIdentity(it) }
                            }
                            // Keep only entries still present in the playlist; also track the newest add time.
                            val (newItems, newestAddedAt) = remember(model.newlyAddedVersion, currentIds) {
                                // Recomputed when the store's version or the playlist changes.
                                // newestAddedAt is the largest addedAt among entries still
                                // present, or null when none are present.
                                val present = NewlyAddedStore.getVisible(context)
                                    .map { it to it.toChannel() }
                                    .filter { currentIds.contains(newlyAddedIdentity(it.second)) }
                                present.map { it.second } to present.maxOfOrNull { it.first.addedAt }
                            }
                            NewlyAddedScreen(
                                newItems,
                                lang,
                                { channel ->
                                    model.markNewlyAddedSeen(channel)
                                    // The entry has already been marked seen when playback is
                                    // requested.
                                    playingChannel.value = channel
                                    isPlaying.value = true
                                },
                                model.lastUpdate,
                                model.lastNewCount,
                                newestAddedAt
                            )
                        }
                        MenuItem.WORLD_TV -> {
                            // Playback started here runs while selectedMenu is WORLD_TV, the only
                            // case in which the player below gets a stream-health callback.
                            WorldTvScreen(context.cacheDir, lang, { channel ->
                                playingChannel.value = channel
                                isPlaying.value = true
                            })
                        }
                        MenuItem.EXTENSIONS -> {
                            ExtensionsScreen(lang, { channel ->
                                playingChannel.value = channel
                                isPlaying.value = true
                            })
                        }
                        MenuItem.SETTINGS -> {
                            // Settings can raise an update manifest for UpdateDialogs through
                            // pendingManifest and can start playback; the last argument is the
                            // quick-settings flag.
                            SettingsScreen(
                                model,
                                scope,
                                lang,
                                updateManager,
                                { pendingManifest.value = it },
                                { channel ->
                                    playingChannel.value = channel
                                    isPlaying.value = true
                                },
                                openQuickSettings.value
                            )
                        }
                        MenuItem.MULTIVIEW -> {
                            // MultiViewScreen leaves composition while the full-screen player is
                            // open and comes back when it closes, with its selection kept in
                            // multiViewChannels. Its last callback returns to HOME.
                            if (!isPlaying.value) {
                                MultiViewScreen(
                                    model.channels,
                                    lang,
                                    multiViewChannels.value,
                                    { multiViewChannels.value = it },
                                    { channel ->
                                        playingChannel.value = channel
                                        isPlaying.value = true
                                    },
                                    { selectedMenu.value = MenuItem.HOME }
                                )
                            }
                        }
                        MenuItem.LOCAL_MEDIA -> {
                            LocalMediaScreen(lang, { channel ->
                                playingChannel.value = channel
                                isPlaying.value = true
                            })
                        }
                        else -> {
                            // Every other menu, including LIVE, SPORTS and ACESTREAM, uses the
                            // generic channel list with the filtered visibleChannels.
                            ChannelListScreen(
                                selectedMenu.value,
                                visibleChannels,
                                model.epgPrograms,
                                lang,
                                model.loading,
                                { channel ->
                                    playingChannel.value = channel
                                    isPlaying.value = true
                                }
                            )
                        }
                    }
                }
            }

            // The movie detail dialog is drawn inside the Row, after the main column. Its play
            // callback reads movieDetail before clearing it; in the reverse order the player would
            // receive null. The third callback swaps the shown item, and the last one closes the
            // dialog and plays the channel it is given.
            val movie = movieDetail.value
            if (movie != null) {
                MovieDetailDialog(
                    movie,
                    lang,
                    {
                        playingChannel.value = movieDetail.value
                        isPlaying.value = true
                        movieDetail.value = null
                    },
                    { movieDetail.value = null },
                    { movieDetail.value = it },
                    model.channels,
                    { channel ->
                        movieDetail.value = null
                        playingChannel.value = channel
                        isPlaying.value = true
                    }
                )
            }
        }

        // Receives the current update state, any success version and any pending manifest; its
        // callbacks clear or replace pendingManifest.
        UpdateDialogs(
            updateManager,
            updateState.value,
            successVersion.value,
            lang,
            pendingManifest.value,
            { pendingManifest.value = null },
            { pendingManifest.value = it }
        )

        // The player overlay needs both a channel and the open flag. Branches are tested in order
        // and the first match wins: channels AloulaResolver.isSpecial flags, then channels with
        // isAceStream, then YouTube URLs, then channels with an stbCmd, and last the generic
        // player. Each time playingChannel changes, the new channel goes through this chain again.
        val playing = playingChannel.value
        if (isPlaying.value && playing != null) {
            if (AloulaResolver.isSpecial(playing)) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0xFF08090C)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color(0xFF9385DE))
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "Resm\u00ee Aloula yay\u0131n\u0131 haz\u0131rlan\u0131yor\u2026",
                            color = Color(0xFF9AA0AD)
                        )
                    }
                }
                // Keyed on name, group, tvgId and URL. The spinner stays while this branch is
                // chosen, and it ends only when playingChannel or isPlaying changes so that
                // another branch, or no overlay, is chosen.
                LaunchedEffect(playing.name, playing.group, playing.tvgId, playing.url) {
                    resolveAndSelectChannel(playing, context, playingChannel, isPlaying)
                }
            } else if (playing.isAceStream) {
                // Closing clears only isPlaying. The second callback replaces playingChannel, and
                // the replacement is routed through the chain above again.
                AceStreamDialog(
                    playing,
                    lang,
                    { isPlaying.value = false },
                    { playingChannel.value = it }
                )
            } else if (YouTubeResolver.isYouTubeUrl(playing.url)) {
                // key(url) drops the previous YouTube player's remembered state whenever the URL
                // changes.
                key(playing.url) {
                    YouTubePlayerScreen(playing, { isPlaying.value = false })
                }
            } else if (playing.stbCmd != null) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0xFF08090C)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color(0xFF9385DE))
                        Spacer(Modifier.height(16.dp))
                        Text(t("stb_resolving", lang), color = Color(0xFF9AA0AD))
                    }
                }
                // Keyed on stbCmd. On success the resolved channel replaces playingChannel and is
                // routed through the chain again; on null a toast shows and the overlay closes.
                LaunchedEffect(playing.stbCmd) {
                    val resolved = model.resolveStbChannel(context, playing)
                    if (resolved != null) {
                        playingChannel.value = resolved
                    } else {
                        Toast.makeText(context, t("stb_failed", lang), Toast.LENGTH_SHORT).show()
                        isPlaying.value = false
                    }
                }
            } else {
                // Keyed on name, group and tvgId, so a URL-only change to the same channel does
                // not reload its EPG.
                LaunchedEffect(playing.name, playing.group, playing.tvgId) {
                    // A live channel is remembered as the last one watched.
                    cacheLastLiveChannel(playing, model)
                    model.loadEpgFor(playing)
                }
                val isContentUri = playing.url.startsWith("content://")
                // AceStream and local content URIs always use the built-in player.
                val forceInternal = AceStreamResolver.isAceStreamUrl(playing.url) || isContentUri
                if (model.playerMode == PlayerMode.EXTERNAL && !forceInternal) {
                    LaunchedEffect(playing.url) {
                        openExternalPlayer(context, playing, lang, isPlaying)
                        isPlaying.value = false
                    }
                } else {
                    // Zapping is offered only in LIVE and SPORTS, over channelsAll minus
                    // isAceStream entries. channelsAll is narrowed by menu and group but not by
                    // header search or dead-stream filtering, so zapping can reach channels the
                    // list does not show.
                    val zapList = if (selectedMenu.value != MenuItem.LIVE && selectedMenu.value != MenuItem.SPORTS) {
                        emptyList()
                    } else {
                        channels.filter { !it.isAceStream }
                    }
                    // key(playing.url) rebuilds PlayerScreen and this callback for each new URL,
                    // so every zap starts a fresh player.
                    key(playing.url) {
                        // Only WORLD_TV playback reports a dead stream: the player's verdict (url,
                        // autoSkip) is recorded as a strike against that World TV stream, a hard
                        // one when the player skipped it. Elsewhere the callback is null. Each
                        // report runs in its own coroutine on the given scope.
                        val onStreamHealth: ((String, Boolean) -> Unit)? =
                            if (selectedMenu.value == MenuItem.WORLD_TV) {
                                { url, hard ->
                                    scope.launch {
                                        recordPlayerStrike(context, url, hard)
                                    }
                                }
                            } else {
                                null
                            }
                        // The zap callback only swaps playingChannel. The key above then recreates
                        // the player, and the EPG effect runs again when name, group or tvgId
                        // differ.
                        PlayerScreen(
                            playing,
                            lang,
                            { isPlaying.value = false },
                            zapList,
                            { playingChannel.value = it },
                            model.epgPrograms,
                            onStreamHealth
                        )
                    }
                }
            }
        }

        // The banner shows only while the player is closed, and the clearing effect starts only
        // then, so a message that arrives during playback waits until the player closes. A new
        // message text restarts the effect.
        model.newContentMessage?.let { message ->
            if (!isPlaying.value) {
                LaunchedEffect(message) {
                    model.clearNewContentMessageLater()
                }
                // Top-centred banner, at most 960 dp wide, with the text cut to three lines and an
                // ellipsis.
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(start = 24.dp, top = 28.dp, end = 24.dp),
                    contentAlignment = Alignment.TopCenter
                ) {
                    Row(
                        modifier = Modifier
                            .widthIn(max = 960.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0xF5C62828))
                            .border(2.dp, Color(0xFFFF8A80), RoundedCornerShape(16.dp))
                            .padding(horizontal = 22.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("\uD83C\uDD95", fontSize = 24.sp)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            message,
                            color = Color.White,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }

        if (showAceStreamTest.value) {
            // The test screen gets the URL of the first channel in the current list with
            // isAceStream, or null if there is none.
            AceStreamTestScreen(
                { showAceStreamTest.value = false },
                channels.firstOrNull { it.isAceStream }?.url
            )
        }

        // Confirm toggles liteMode rather than choosing a mode, so each confirm flips it; dismiss
        // leaves it unchanged.
        if (showModeDialog.value) {
            val dismissFocus = remember { FocusRequester() }
            AlertDialog(
                onDismissRequest = { showModeDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        liteMode.value = !liteMode.value
                        showModeDialog.value = false
                    }) {
                        Text(t("confirm", lang))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showModeDialog.value = false },
                        modifier = Modifier.focusRequester(dismissFocus)
                    ) {
                        Text(t("dismiss", lang))
                    }
                },
                title = { Text(t("change_mode", lang)) }
            )
            // Initial focus goes to the dismiss button, so pressing select right after the dialog
            // opens only closes it. runCatching stops a failed focus request from throwing.
            LaunchedEffect(Unit) {
                runCatching { dismissFocus.requestFocus() }
            }
        }

        if (showExitDialog.value) {
            // Confirm finishes the activity only when the context is an Activity; with any other
            // context the confirm does nothing and the dialog stays open until dismissed.
            ConfirmDialog(
                t("exit_app", lang),
                "\uD83D\uDEAA " + t("exit", lang),
                t("dismiss", lang),
                { (context as? Activity)?.finish() },
                { showExitDialog.value = false },
                t("exit_confirm_msg", lang)
            )
        }
    }
}

// Sidebar of the main screen: the app title and the focusable menu buttons.
@Composable
private fun BoxWithConstraintsScope.sidebarContent(
    lang: Lang,
    selectedMenu: MutableState<MenuItem>,
    selectedCategory: MutableState<String>,
    selectedSeries: MutableState<Series?>,
    searchQuery: MutableState<String>,
    searchOpen: MutableState<Boolean>
) {
    // Minimum height of the menu column below the title
    val menuMinHeight = (maxHeight - 43.dp).coerceAtLeast(0.dp)

    // The outer column scrolls. The inner menu column has a minimum height equal to the sidebar
    // height minus 43 dp, never below zero, so SpaceEvenly spreads the buttons over the sidebar
    // when they fit, and scrolling takes over when they do not. Example: a 540 dp sidebar gives
    // the menu at least 497 dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 4.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Brand header
        Text(
            text = buildAnnotatedString {
                // The brand title is drawn as two colour spans in one Text.
                withStyle(SpanStyle(color = Color(0xFF1E88E5))) { append("SılaTV ") }
                withStyle(SpanStyle(color = Color.White)) { append("PRO") }
            },
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Only the first visible menu button gets this requester. It is focused once, on first
        // composition, so remote navigation starts in the sidebar.
        val firstSidebarButtonFocusRequester = remember { FocusRequester() }
        LaunchedEffect(Unit) { firstSidebarButtonFocusRequester.requestFocus() }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = menuMinHeight),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start
        ) {
            // Buttons come from NavMenuController.visibleItems, so a hidden menu gets no button. A
            // press selects the menu and resets group, series and header search, matching the
            // reset GO_HOME does for HOME.
            NavMenuController.visibleItems.forEachIndexed { index, tab ->
                val tr = menuLabelText(tab, lang)
                FocusableSidebarButton(
                    title = tr,
                    isActive = selectedMenuItem(selectedMenu) == tab,
                    focusRequester = if (index == 0) firstSidebarButtonFocusRequester else null,
                    icon = menuIcon(tab),
                    onClick = {
                        setSelectedMenuItem(selectedMenu, tab)
                        setSelectedCategory(selectedCategory, "__ALL__")
                        setSelectedSeries(selectedSeries, null)
                        setSearchQuery(searchQuery, "")
                        setSearchOpen(searchOpen, false)
                    }
                )
            }
        }
    }
}

/**
 * Passing "__ALL__" here removes the group filter.
 */
private fun selectCategory(selectedCategory: MutableState<String>, category: String) {
    setSelectedCategory(selectedCategory, category)
}

/**
 * Opens the search field without touching its text.
 */
private fun openSearch(searchExpanded: MutableState<Boolean>) {
    setSearchExpanded(searchExpanded, true)
}

/**
 * Flips the open flag, then reads the new value; the query is cleared only when the field has just
 * been closed.
 */
private fun toggleSearch(searchOpen: MutableState<Boolean>, searchQuery: MutableState<String>) {
    setSearchOpen(searchOpen, !isSearchOpen(searchOpen))
    if (!isSearchOpen(searchOpen)) setSearchQuery(searchQuery, "")
}

/**
 * Accessibility label for a search control: the SEARCH menu's label in the given language.
 */
private fun SemanticsPropertyReceiver.searchContentDescription(lang: Lang) {
    contentDescription = menuLabel(MenuItem.SEARCH, lang)
}

/**
 * Shows a close icon while search is open and a search icon otherwise.
 */
@Composable
private fun SearchToggleIcon(expanded: MutableState<Boolean>) {
    Icon(
        imageVector = if (isSearchOpen(expanded)) iconClose else iconSearch,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

/**
 * Delete icon whose description comes from the "clear_continue_desc" text key.
 */
@Composable
private fun ClearContinueIcon(lang: Lang) {
    Icon(
        imageVector = deleteIcon,
        contentDescription = t("clear_continue_desc", lang),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

private fun showSearchBar(
    expanded: MutableState<Boolean>,
) {
    setSearchBarVisible(expanded, true)
}

/**
 * Same reset as the header's Edit Home action, but it raises resetPending instead of the
 * quick-settings flag.
 */
private fun openSettingsReset(
    selectedMenu: MutableState<MenuItem>,
    category: MutableState<String>,
    selectedSeries: MutableState<Series?>,
    searchText: MutableState<String>,
    expanded: MutableState<Boolean>,
    resetPending: MutableState<Boolean>,
) {
    setSelectedMenu(selectedMenu, MenuItem.SETTINGS)
    setCategory(category, "__ALL__")
    setSelectedSeries(selectedSeries, null)
    setSearchText(searchText, "")
    setSearchExpanded(expanded, false)
    setResetPending(resetPending, true)
}

/**
 * Only raises the flag; the confirmation itself is drawn by SilaTvAppContent while its exit flag
 * is true.
 */
private fun showExitDialog(
    exitDialog: MutableState<Boolean>,
) {
    setExitDialogShown(exitDialog, true)
}

@Composable
private fun ExitIcon(lang: Lang) {
    Icon(
        imageVector = iconPower,
        contentDescription = t("exit_app", lang),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

/**
 * Generic Boolean state accessors used by the focus helper below.
 */
private fun readFlag(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun onSearchTextChanged(
    text: MutableState<String>,
    value: String,
) {
    setSearchText(text, value)
}

/**
 * Copies FocusState.isFocused into a flag, the same value the header field uses for its colours
 * and border.
 */
private fun onSearchFocusChanged(
    focused: MutableState<Boolean>,
    state: FocusState,
) {
    writeFlag(focused, state.isFocused)
}

/**
 * Both the channel name and its seriesName are passed, so an episode can match on its series'
 * name.
 */
private fun matchesSearch(
    tokens: List<String>,
    channel: Channel,
): Boolean = SmartSearch.matches(channel.name, channel.seriesName, tokens)

private fun readStringSet(
    state: MutableState<Set<String>>,
): Set<String> = state.value

private fun readPageIndex(
    state: MutableState<Int>,
): Int = state.value

// ── Small UI-state commands ───────────────
private fun clearPendingMenu(pending: MutableState<MenuItem?>) {
    // Setting the pending menu to null closes category management when the pending state is
    // categoryMenu.
    setPendingMenu(pending, null)
}

/**
 * Adds the current menu to the set; a menu already present leaves the set unchanged, because it is
 * a Set.
 */
private fun addMenuItemToSet(
    menuSet: MutableState<Set<MenuItem>>,
    current: MutableState<MenuItem>,
) {
    setMenuSet(menuSet, readMenuSet(menuSet) + readSelectedMenu(current))
}

private fun selectHome(current: MutableState<MenuItem>) {
    setSelectedMenu(current, MenuItem.HOME)
}

/**
 * Used by the category management button: the current menu becomes the one being managed.
 */
private fun copyMenuToPending(
    current: MutableState<MenuItem>,
    pending: MutableState<MenuItem?>,
) {
    setPendingMenu(pending, readSelectedMenu(current))
}

/**
 * Same reset as a sidebar press, with the menu chosen by the caller.
 */
private fun onMenuPicked(
    current: MutableState<MenuItem>,
    category: MutableState<String>,
    selectedSeries: MutableState<Series?>,
    searchText: MutableState<String>,
    expanded: MutableState<Boolean>,
    item: MenuItem,
) {
    setSelectedMenu(current, item)
    setCategory(category, "__ALL__")
    setSelectedSeries(selectedSeries, null)
    setSearchText(searchText, "")
    setSearchExpanded(expanded, false)
}

/**
 * This and the other openChannelFrom* helpers share one body: set the channel first, then show the
 * player.
 */
private fun openChannelFromList(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

/**
 * Stores a channel in a pending slot without opening the player.
 */
private fun queueChannel(
    pending: MutableState<Channel>,
    channel: Channel,
) {
    setPendingChannel(pending, channel)
}

private fun openChannelFromSearch(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun openChannelFromRecent(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun queueChannelFromGrid(
    pending: MutableState<Channel>,
    channel: Channel,
) {
    setPendingChannel(pending, channel)
}

/**
 * Replaces the picked channel with the playlist's own entry, found by resolveFreshChannel, before
 * opening the player.
 */
private fun openResolvedChannel(
    viewModel: MainViewModel,
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    picked: Channel,
) {
    val fresh = resolveFreshChannel(viewModel.channels, picked)
    setSelectedChannel(selected, fresh)
    setPlayerVisible(showPlayer, true)
}

private fun openChannelFromCategory(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun openChannelFromFavorites(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun applyUpdateManifest(
    updateManifest: MutableState<UpdateManifest>,
    manifest: UpdateManifest,
) {
    setUpdateManifest(updateManifest, manifest)
}

private fun openChannelFromHistory(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun onQueryChanged(
    query: MutableState<String>,
    text: String,
) {
    setQuery(query, text)
}

private fun openChannelFromSeries(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun selectSeries(
    selectedSeries: MutableState<Series?>,
    series: Series,
) {
    setSelectedSeries(selectedSeries, series)
}

private fun clearSelectedSeries(
    selectedSeries: MutableState<Series?>,
) {
    setSelectedSeries(selectedSeries, null)
}

private fun openChannelFromBanner(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun onPageChanged(
    page: MutableState<Int>,
    value: Int,
) {
    setPageIndex(page, value)
}

private fun queueChannelFromBanner(
    pending: MutableState<Channel>,
    channel: Channel,
) {
    setPendingChannel(pending, channel)
}

/**
 * Trace: a series favorite whose seriesName and group match a built series' name and groupTitle
 * switches to SERIES with that series selected; otherwise the favorite itself goes to the pending
 * slot. Series are built here from all non-live channels, without the hidden-group and
 * isDmaxContent filters that the SERIES catalog uses.
 */
private fun onFavoriteChannelPicked(
    viewModel: MainViewModel,
    current: MutableState<MenuItem>,
    selectedSeries: MutableState<Series?>,
    pending: MutableState<Channel>,
    fav: Channel,
) {
    if (FavoritesRepository.isSeriesFav(fav)) {
        // Favorilenmiş dizi bölümü → o diziyi Diziler sekmesinde aç.
        // Dizi bulunamazsa kanalın kendisini kullan.
        val series = M3UEnrichment.buildSeries(viewModel.channels.filter { !it.isLive })
            .firstOrNull { it.name == fav.seriesName && it.groupTitle == fav.group }
        if (series != null) {
            setSelectedMenu(current, MenuItem.SERIES)
            setSelectedSeries(selectedSeries, series)
        } else {
            setPendingChannel(pending, fav)
        }
    } else {
        setPendingChannel(pending, fav)
    }
}

// ── State writers and readers the shell helpers above call ───────────────
private fun <T> setSectionSearch(state: MutableState<T>, value: T) { state.value = value }
/**
 * One-line generic setters and getters that assign or return state.value. MutableState is
 * invariant in T, so the value must have the state's exact type, for example Series? for
 * selectedSeries.
 */
private fun <T> setMenuItem(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setGroupFilter(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSelectedSeries(state: MutableState<T>, value: T) { state.value = value }
/**
 * The sidebar reads this to mark its active button.
 */
private fun <T> selectedMenuItem(state: MutableState<T>): T = state.value
private fun <T> setSelectedMenuItem(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSelectedCategory(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSearchQuery(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSearchExpanded(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSearchBarVisible(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSelectedMenu(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setCategory(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSearchText(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setResetPending(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setExitDialogShown(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPendingMenu(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setMenuSet(state: MutableState<T>, value: T) { state.value = value }
private fun <T> readMenuSet(state: MutableState<T>): T = state.value
private fun <T> readSelectedMenu(state: MutableState<T>): T = state.value
private fun <T> setSelectedChannel(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPendingChannel(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setUpdateManifest(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setQuery(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPageIndex(state: MutableState<T>, value: T) { state.value = value }

/**
 * The playlist's own entry for [picked]: the same non-blank tvgId, else the same name and group;
 * [picked] itself when the list has neither.
 */
private fun resolveFreshChannel(list: List<Channel>, picked: Channel): Channel =
    (if (picked.tvgId.isNotBlank()) list.firstOrNull { it.tvgId.isNotBlank() && it.tvgId == picked.tvgId } else null)
        ?: list.firstOrNull { it.name == picked.name && it.group == picked.group }
        ?: picked

/**
 * What a Newly Added entry and a playlist channel have in common to tell they are the same item:
 * the stream URL (an entry's [NewlyAddedStore.Entry.toChannel] keeps it, but drops season/episode).
 */
private fun newlyAddedIdentity(ch: Channel): Any = ch.url
