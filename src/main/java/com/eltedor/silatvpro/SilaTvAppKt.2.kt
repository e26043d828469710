package com.eltedor.silatvpro

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.data.AceStreamResolver
import com.eltedor.silatvpro.data.MediaHealthStore
import com.eltedor.silatvpro.data.NewlyAddedStore
import com.eltedor.silatvpro.data.world.WorldTvFavoritesStore
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.menuLabelText
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.player.AloulaResolver
import com.eltedor.silatvpro.player.PlayerMode
import com.eltedor.silatvpro.player.PlayerScreen
import com.eltedor.silatvpro.player.YouTubePlayerScreen
import com.eltedor.silatvpro.player.YouTubeResolver
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.search.SmartSearch
import com.eltedor.silatvpro.security.PinManager
import com.eltedor.silatvpro.ui.components.ConfirmDialog
import com.eltedor.silatvpro.ui.components.GroupSidebarColumn
import com.eltedor.silatvpro.ui.components.IconSearch
import com.eltedor.silatvpro.ui.components.QuickSettingsButton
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
import com.eltedor.silatvpro.update.UpdateManager
import com.eltedor.silatvpro.update.UpdateManifest
import com.eltedor.silatvpro.update.UpdateUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    groupLabels: Map<String, String>,
    selectedMenu: MutableState<MenuItem>,
    selectedGroup: MutableState<String>,
    selectedSeries: MutableState<Series?>,
    searchText: MutableState<String>,
    searchVisible: MutableState<Boolean>,
    seriesList: List<Series>,
    allCategoriesHidden: Boolean,
    hiddenCategories: Map<MenuItem, Set<String>>,
    homeVersion: Int,
    searchableChannels: List<Channel>,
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
    updateStatus: State<String>,
    liteMode: MutableState<Boolean>
) {
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            val configuration = LocalConfiguration.current
            BoxWithConstraints(
                Modifier
                    .width(if (configuration.screenWidthDp < 600) 164.dp else 196.dp)
                    .fillMaxHeight()
            ) {
                // Picking a menu item clears the group, the series, the search text and the search
                // field. No filter carries over from the previous section.
                SideMenu(
                    selected = selectedMenu.value,
                    lang = lang,
                    onSelect = { item ->
                        selectedMenu.value = item
                        selectedGroup.value = ""
                        selectedSeries.value = null
                        searchText.value = ""
                        searchVisible.value = false
                    }
                )
            }

            // With one group or none, a group list offers no choice and is not shown.
            if (showGroupSidebar && groups.size > 1) {
                GroupSidebarColumn(
                    groups,
                    selectedGroup.value,
                    groupCounts,
                    groupLabels,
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
                // Only these sections offer search. The field below also requires showSearch, so
                // it disappears on other sections even if searchVisible is still true.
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
                            // Hiding the field also clears its text, so a hidden query never keeps
                            // filtering the list.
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
                        if (selectedMenu.value == MenuItem.HOME && modeSwitchAvailable) {
                            IconButton(onClick = { showModeDialog.value = true }) {
                                Text(t("mode", lang))
                            }
                        }
                        // Does the same reset as a menu pick, then asks the settings screen to
                        // open its quick settings.
                        QuickSettingsButton(lang, onClick = {
                            selectedMenu.value = MenuItem.SETTINGS
                            selectedGroup.value = ""
                            selectedSeries.value = null
                            searchText.value = ""
                            searchVisible.value = false
                            openQuickSettings.value = true
                        })
                        IconButton(onClick = { showExitDialog.value = true }) {
                            Text(
                                "\uD83D\uDEAA",
                                modifier = Modifier.semantics { contentDescription = t("exit_app", lang) }
                            )
                        }
                    }
                }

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

                val query = searchText.value.trim()
                val tokens = SmartSearch.tokenize(query)
                // Cached per channel list and trimmed query. The tokens come from the same query,
                // so the cache cannot go stale against them. An empty token list passes the list
                // through unchanged.
                val searchedChannels = remember(channels, query) {
                    if (tokens.isEmpty()) channels else channels.filter { matches(tokens, it) }
                }
                // Unlike the channel filter, this is not cached and is filtered again on every
                // recomposition.
                val searchedSeries = if (tokens.isEmpty()) {
                    seriesList
                } else {
                    seriesList.filter { SmartSearch.matchesName(it.name, tokens) }
                }

                val healthSection = when (selectedMenu.value) {
                    MenuItem.LIVE, MenuItem.SPORTS -> MediaHealthStore.Section.LIVE
                    MenuItem.MOVIES -> MediaHealthStore.Section.MOVIE
                    MenuItem.SERIES -> MediaHealthStore.Section.SERIES
                    else -> null
                }

                // Stream URLs reported as dead for the current section.
                val hiddenUrls = remember(selectedMenu.value) { mutableStateOf(emptySet<String>()) }
                // This runs again only when the section or the selected group changes. It reads
                // searchedChannels as they are at launch, so typing a new query alone does not ask
                // the store again. Sections with no health tracking get an empty set.
                LaunchedEffect(healthSection, selectedGroup.value) {
                    hiddenUrls.value = if (healthSection == null) {
                        emptySet()
                    } else {
                        MediaHealthStore.deadUrls(context, healthSection, searchedChannels.map { it.url })
                    }
                }

                // Resets whenever a different series is selected, starting on the lowest season
                // key. It is null when no series is selected or the series has no seasons.
                val selectedSeason = remember(selectedSeries.value) {
                    mutableStateOf(selectedSeries.value?.seasons?.keys?.minOrNull())
                }
                // Keyed on the series' name and group title rather than the object, so an equal
                // series does not re-run the check. It runs again when the season changes.
                LaunchedEffect(
                    healthSection,
                    selectedSeries.value?.name,
                    selectedSeries.value?.groupTitle,
                    selectedSeason.value
                ) {
                    val series = selectedSeries.value ?: return@LaunchedEffect
                    if (healthSection != MediaHealthStore.Section.SERIES) return@LaunchedEffect
                    // A season key missing from the map yields no episodes, so nothing is queried.
                    val episodes = selectedSeason.value?.let { series.seasons[it] }.orEmpty()
                    // Episode results are added to the existing set, never replacing it, so
                    // channel-level dead URLs stay hidden. The set only clears when the menu
                    // changes.
                    hiddenUrls.value = hiddenUrls.value +
                        MediaHealthStore.deadUrls(context, healthSection, episodes.map { it.url })
                }

                // Dead streams are hidden, except in Australian groups.
                val visibleChannels = remember(hiddenUrls.value, searchedChannels) {
                    // With nothing hidden, the searched list is reused as is, without copying.
                    if (hiddenUrls.value.isEmpty()) {
                        searchedChannels
                    } else {
                        // A channel stays visible if its URL is not dead or it belongs to an
                        // Australian group. For example, a dead URL in a non-Australian group is
                        // removed.
                        searchedChannels.filterNot { it.url in hiddenUrls.value && !isAustraliaGroup(it.group) }
                    }
                }

                // A PIN-locked menu stays locked until unlocked in this session.
                val pinLocked = PinManager.isEnabled() &&
                    PinManager.isLocked(selectedMenu.value.name) &&
                    !unlockedMenus.value.contains(selectedMenu.value)

                // The category manager is drawn inside the same column, above whatever section
                // content follows. It does not replace that content. Closing it sets categoryMenu
                // back to null.
                categoryMenu.value?.let { menu ->
                    val allGroups = remember(model.channels) {
                        // Blank group names are dropped and duplicates removed. The list is sorted
                        // so the manager shows each group once in a stable order.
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
                        hiddenCategories,
                        menu
                    )
                }

                // The PIN check comes before the all-hidden panel and the section content. A
                // locked menu therefore shows nothing of its own until unlocked. Cancelling sends
                // the user to HOME.
                if (pinLocked) {
                    PinPrompt(
                        lang,
                        { unlockedMenus.value = unlockedMenus.value + selectedMenu.value },
                        { selectedMenu.value = MenuItem.HOME }
                    )
                } else if (allCategoriesHidden) {
                    AllCategoriesHiddenPanel(lang, { categoryMenu.value = selectedMenu.value })
                } else {
                    when (selectedMenu.value) {
                        MenuItem.FAVORITES -> {
                            // distinctBy keeps the first entry per URL. A channel in both stores
                            // therefore appears once, taken from FavoritesRepository.
                            val favorites = (FavoritesRepository.favorites + WorldTvFavoritesStore.favorites)
                                .distinctBy { it.url }
                            FavoritesScreen(favorites, lang, { channel ->
                                val series = model.findSeries(channel)
                                if (series != null) {
                                    selectedMenu.value = MenuItem.SERIES
                                    selectedSeries.value = series
                                } else {
                                    movieDetail.value = channel
                                }
                            })
                        }
                        MenuItem.HOME -> {
                            // The query is trimmed, so whitespace-only input still shows the
                            // normal home screen. Any other text switches to search results over
                            // searchableChannels.
                            if (query.isBlank()) {
                                HomeScreen(
                                    model.channels,
                                    hiddenCategories,
                                    homeVersion,
                                    model.loading,
                                    lang,
                                    { item ->
                                        selectedMenu.value = item
                                        // Same reset as the side menu, so a home tile lands on an
                                        // unfiltered section.
                                        selectedGroup.value = ""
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
                                // Cached per searchable list and query, so the search is not
                                // repeated on each recomposition.
                                val results = remember(searchableChannels, query) {
                                    SmartSearch.search(searchableChannels, query)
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
                        MenuItem.MOVIES -> {
                            MovieScreen(visibleChannels, model.loading, lang, { movieDetail.value = it })
                        }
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
                            val currentIds = remember(model.channels) {
                                // A HashSet keeps the per-entry membership checks below
                                // constant-time.
                                model.channels.mapTo(HashSet()) { newlyAddedIdentity(it) }
                            }
                            // Keep only entries still present in the playlist; also track the newest add time.
                            val (newItems, newestAddedAt) = remember(model.newlyAddedVersion, currentIds) {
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
                                    playingChannel.value = channel
                                    isPlaying.value = true
                                },
                                model.lastUpdate,
                                model.lastNewCount,
                                newestAddedAt
                            )
                        }
                        MenuItem.WORLD_TV -> {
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
                            // The multi-view grid is not composed while the full player is open.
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

            // The dialog stays open while movieDetail is non-null. Picking a related title swaps
            // the value and reuses the same dialog.
            val movie = movieDetail.value
            if (movie != null) {
                MovieDetailDialog(
                    movie,
                    lang,
                    {
                        // The value is read at click time and before it is cleared, so the channel
                        // played is the one currently shown. Clearing first would hand null to the
                        // player.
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

        UpdateDialogs(
            updateManager,
            updateState.value,
            updateStatus.value,
            lang,
            pendingManifest.value,
            { pendingManifest.value = null },
            { pendingManifest.value = it }
        )

        // The player overlay is drawn after the main row and the update dialogs, so it covers
        // them. The branches are tried in order: Aloula special, AceStream, YouTube, STB command,
        // then the generic player.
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
                // The effect re-runs only when the channel's identity fields change. On success
                // the resolved channel replaces the playing one. On failure the overlay closes.
                LaunchedEffect(playing.name, playing.group, playing.tvgId, playing.url) {
                    val resolved = AloulaResolver.resolve(context, playing)
                    if (resolved != null) {
                        playingChannel.value = resolved
                    } else {
                        isPlaying.value = false
                    }
                }
            } else if (playing.isAceStream) {
                // The dialog may swap in another channel or close the overlay.
                AceStreamDialog(
                    playing,
                    lang,
                    { isPlaying.value = false },
                    { playingChannel.value = it }
                )
            } else if (YouTubeResolver.isYouTubeUrl(playing.url)) {
                // The key ties the player's state to the URL, so a different URL gets a fresh
                // player instead of reusing the old one.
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
                // Keyed on the command, so the same command is not resolved twice. A failed
                // resolve shows a short toast and closes the overlay.
                LaunchedEffect(playing.stbCmd) {
                    val resolved = model.resolveStbChannel(context, playing)
                    if (resolved != null) {
                        playingChannel.value = resolved
                    } else {
                        Toast.makeText(context, t("stb_failed", lang), Toast.LENGTH_SHORT).show()
                        // Playback is only ended after the failure message has been shown.
                        isPlaying.value = false
                    }
                }
            } else {
                // Programme data is loaded once per channel identity, not per URL change.
                LaunchedEffect(playing.name, playing.group, playing.tvgId) {
                    model.loadEpgFor(playing)
                }
                val isContentUri = playing.url.startsWith("content://")
                // AceStream and local content URIs always use the built-in player.
                val forceInternal = AceStreamResolver.isAceStreamUrl(playing.url) || isContentUri
                // In external mode the URL is handed off once, and the overlay is closed right
                // away. isPlaying never stays true while another app plays.
                if (model.playerMode == PlayerMode.EXTERNAL && !forceInternal) {
                    LaunchedEffect(playing.url) {
                        openExternalPlayer(context, playing, lang)
                        isPlaying.value = false
                    }
                } else {
                    // Zapping is offered only in LIVE and SPORTS. It runs over the full channel
                    // list, not the searched one, with AceStream channels left out. Every other
                    // section gets an empty list.
                    val zapList = if (selectedMenu.value != MenuItem.LIVE && selectedMenu.value != MenuItem.SPORTS) {
                        emptyList()
                    } else {
                        channels.filter { !it.isAceStream }
                    }
                    // A new URL restarts the player, and with it the health callback it was given.
                    key(playing.url) {
                        // Only WORLD_TV playback reports stream health, and it records under the
                        // LIVE section. Elsewhere the callback is null. Each report runs in its
                        // own coroutine on the given scope.
                        val onStreamHealth: ((String, Boolean) -> Unit)? =
                            if (selectedMenu.value == MenuItem.WORLD_TV) {
                                { url, ok ->
                                    scope.launch {
                                        MediaHealthStore.report(context, MediaHealthStore.Section.LIVE, url, ok)
                                    }
                                }
                            } else {
                                null
                            }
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

        // The banner is held back while the player is open. Clearing is scheduled once per
        // distinct message.
        model.newContentMessage?.let { message ->
            if (!isPlaying.value) {
                LaunchedEffect(message) {
                    model.clearNewContentMessageLater()
                }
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

        // The test screen gets the first AceStream channel's URL, or null when there is none.
        if (showAceStreamTest.value) {
            AceStreamTestScreen(
                { showAceStreamTest.value = false },
                channels.firstOrNull { it.isAceStream }?.url
            )
        }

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
            // Focus starts on dismiss, so an immediate confirm press closes the dialog without
            // toggling lite mode.
            LaunchedEffect(Unit) {
                dismissFocus.requestFocus()
            }
        }

        if (showExitDialog.value) {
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
