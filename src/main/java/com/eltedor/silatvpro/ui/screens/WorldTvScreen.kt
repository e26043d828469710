/*
 * Shows a two-level World TV browser: a grid of countries, a per-country channel list and a flat
 * list of favorite channels from every country, with one of the three views visible at a time. The
 * main composable loads the country catalog and world total once. It reloads a country's channels,
 * and its set of dead URLs to hide, whenever the selected country's code changes. A search query
 * and the dead set are combined into a filtered list for display. Tapping a channel launches a
 * coroutine that resolves a stream through the repository while a shared flag shows a dimmed
 * overlay, then hands the result to onPlay. CountryGrid and its helpers put focus back on the last
 * opened country when the grid is shown again.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.data.world.WorldCountry
import com.eltedor.silatvpro.data.world.WorldTvFavoritesStore
import com.eltedor.silatvpro.data.world.WorldTvRepository
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.EpgProgram
import com.eltedor.silatvpro.ui.components.EmptyState
import com.eltedor.silatvpro.ui.components.LoadingState
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.text.NumberFormat

/**
 * World TV browser with two levels of navigation in one screen:
 *
 * 1. **Country grid** — an adaptive grid of every country from
 *    [WorldTvRepository.loadCountries], with a pinned favorites entry above it.
 *    Focus returns to the last opened country's card.
 * 2. **Channel list** — opens after a country card is selected. Back closes
 *    the search bar first, then drops the user back into the grid.
 */
@Composable
fun WorldTvScreen(
    cacheDir: File,
    lang: Lang,
    onPlay: (Channel) -> Unit
) {
    // Scope tied to this composable, so play coroutines launched from list taps are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    var worldFavoritesOpen by remember { mutableStateOf(false) }
    // Remembered once; each call asks WorldTvFavoritesStore directly, so the answer follows the
    // store rather than a cached copy.
    val worldFavoriteController = remember {
        object : ChannelFavoriteController {
            override fun isFavorite(channel: Channel) = WorldTvFavoritesStore.isFavorite(channel.url)
            override suspend fun toggle(channel: Channel) { WorldTvFavoritesStore.toggle(channel) }
        }
    }

    // Starts empty and is filled by the catalog effect below; loadingCountries starts true so the
    // grid shows the loading state before that effect runs.
    var countries by remember { mutableStateOf<List<WorldCountry>>(emptyList()) }
    var loadingCountries by remember { mutableStateOf(true) }
    var selected by remember { mutableStateOf<WorldCountry?>(null) }
    val gridState = rememberLazyGridState()
    // The only saveable value here, so the code of the last opened country survives a
    // configuration change; the other state resets.
    var lastFocusedCode by rememberSaveable { mutableStateOf<String?>(null) }

    // The MutableState object is kept, not just its value, so resolveAndPlayFromChannels can read
    // whatever list is current when it runs.
    val channelsState = remember { mutableStateOf<List<Channel>>(emptyList()) }
    var channels by channelsState
    var channelsLoading by remember { mutableStateOf(false) }
    
    // ── Search & hidden dead channels ──
    var channelSearchVisible by remember { mutableStateOf(false) }
    var channelSearch by remember { mutableStateOf("") }
    val searchFocusRequester = remember { FocusRequester() }
    // URLs to hide from the channel list; filled per country by the reload effect and cleared
    // whenever the country changes.
    var knownDeadUrls by remember { mutableStateOf<Set<String>>(emptySet()) }
    
    // Recomputed only when the list, the query or the dead set changes. Example: channels "BBC
    // One" (url1) and "CNN" (url2), dead set {url2}, query " bbc " → base is [BBC One], the
    // trimmed query "bbc" matches case-insensitively, result [BBC One].
    val filteredChannels = remember(channels, channelSearch, knownDeadUrls) {
        val base = if (knownDeadUrls.isEmpty()) channels
                   else channels.filter { ch -> ch.url !in knownDeadUrls }
        val query = channelSearch.trim()
        if (query.isEmpty()) base else base.filter { ch -> ch.name.contains(query, ignoreCase = true) }
    }

    // Passed as a MutableState into both resolve helpers, which set it around the stream lookup;
    // the overlay at the bottom of the Box reads it.
    val connectingState = remember { mutableStateOf(false) }
    var connecting by connectingState

    // Channel list scroll position, reset whenever the selected country changes.
    val channelListState = remember(selected?.code) { LazyListState() }
    // Null until the count loads; while null, the total line above the grid is left out.
    var worldTotal by remember { mutableStateOf<Int?>(null) }

    // Runs once per entry into composition; loadingCountries stays true until loadCountries
    // returns.
    LaunchedEffect(Unit) {
        loadingCountries = true
        countries = WorldTvRepository.loadCountries(cacheDir)
        loadingCountries = false
    }

    // Total channel count across all countries — shown above the grid.
    LaunchedEffect(Unit) { worldTotal = WorldTvRepository.loadWorldChannelCount() }

    // Re-fetch channels every time the user picks a new country. The catalog
    // is shown first, then the stored dead URLs are hidden, and finally the
    // country's channels are re-checked and the hidden set is swapped in if
    // the country is still selected.
    LaunchedEffect(selected?.code) {
        // Each new country starts with the search bar closed and empty.
        channelSearchVisible = false
        channelSearch = ""
        // Cleared so the previous country's dead URLs never filter the new country's list.
        knownDeadUrls = emptySet()
        // Clearing the selection restarts this effect too; it only resets the search and dead set,
        // then stops here.
        val country = selected ?: return@LaunchedEffect
        channelsLoading = true
        // Emptied before loading so the previous country's channels are not shown under the new
        // header.
        channels = emptyList()
        // Catalog first — count + list render before any health check.
        val raw = WorldTvRepository.loadCountryChannels(cacheDir, country)
        channels = raw
        channelsLoading = false
        // A failed lookup leaves the list unfiltered (empty set) instead of cancelling the rest of
        // the effect.
        knownDeadUrls = runCatching {
            WorldTvRepository.knownDeadUrls(cacheDir, country.code)
        }.getOrDefault(emptySet())
        // Re-check this country's channels; on failure the current hidden
        // set is kept.
        val verified = runCatching {
            WorldTvRepository.refreshCountryHealth(cacheDir, country.code, raw)
        }
        // Only applied if the user has not switched away while the health check ran, so one
        // country's result never replaces another's hidden set.
        if (selected?.code == country.code) {
            knownDeadUrls = verified.getOrDefault(knownDeadUrls)
        }
    }

    // Back-handling:
    //   Favorites view open        → close the favorites view.
    //   Country channel list open  → close the search bar, else drop back to the grid.
    BackHandler(enabled = worldFavoritesOpen && selected == null) {
        worldFavoritesOpen = false
    }
    // Two presses leave a country with search open: the first only closes and clears the search,
    // the second clears selected, which also restarts the reload effect.
    BackHandler(enabled = selected != null) {
        if (channelSearchVisible) {
            channelSearchVisible = false
            channelSearch = ""
        } else {
            selected = null
            channels = emptyList()
        }
    }

    // Runs after the frame that shows the search row, so the text field carrying
    // searchFocusRequester is already attached when focus is requested.
    LaunchedEffect(channelSearchVisible) {
        if (channelSearchVisible) searchFocusRequester.requestFocus()
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The favorites view is shown only while no country is selected; a selected country's list
        // always takes priority.
        if (selected == null && worldFavoritesOpen) {
            // ─── World favorites — flat all-country list ───
            val worldFavoriteChannels = WorldTvFavoritesStore.favorites.toList()
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = { worldFavoritesOpen = false }) {
                        Text("← " + t("back", lang), fontSize = 15.sp)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        "⭐  " + t("world_fav_title", lang),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // With favorites present, the count and list are shown; the same list is passed to
                // resolveAndPlay as the candidate pool.
                if (worldFavoriteChannels.isEmpty()) {
                    EmptyState("⭐", t("world_fav_empty", lang), t("world_fav_empty_hint", lang))
                } else {
                    Text(
                        t("channel_count", lang) + ": " + worldFavoriteChannels.size,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Arguments are positional: channels, an empty EPG list, language, then the
                    // click handler; EPG is never shown here.
                    ChannelList(
                        worldFavoriteChannels,
                        emptyList<EpgProgram>(),
                        lang,
                        { ch ->
                            scope.launch {
                                // The overlay shows while a reachable variant is picked.
                                resolveAndPlay(ch, worldFavoriteChannels, onPlay, connectingState)
                            }
                        },
                        favoriteController = worldFavoriteController
                    )
                }
            }
        } else if (selected == null) {
            // Loading takes priority over the empty check, so an empty list seen while
            // loadCountries runs does not show the unavailable message.
            if (loadingCountries) {
                LoadingState(t("world_loading", lang))
            } else if (countries.isEmpty()) {
                EmptyState("🌍", t("world_unavailable", lang), t("world_offline_hint", lang))
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    // ⭐ Favorites entry — pinned above the country grid,
                    // opens the flat all-country favorites list.
                    val worldFavCount = WorldTvFavoritesStore.count
                    Box(
                        modifier = Modifier
                            .padding(bottom = 10.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                            .clickable { worldFavoritesOpen = true }
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        Text(
                            "⭐  " + t("world_fav_title", lang) +
                                if (worldFavCount > 0) "  ($worldFavCount)" else "",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // Formats the integer with the default locale's grouping, e.g. 12345 →
                    // "12,345" in an English locale, and places the formatted string into the
                    // localized template.
                    worldTotal?.let { total ->
                        Text(
                            String.format(
                                t("world_total_count", lang),
                                NumberFormat.getIntegerInstance().format(total)
                            ),
                            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                    }
                    // Hidden countries drop out of the grid.
                    // version keyed so the filter recomputes on show/hide.
                    val catVersion = CategoryManager.version
                    // Keyed on catVersion as well as the list, because isHidden alone is not a
                    // state the remember block could track.
                    val visibleCountries = remember(countries, catVersion) {
                        countries.filter { !CategoryManager.isHidden(MenuItem.WORLD_TV, it.code) }
                    }
                    // The catalog loaded but every country is hidden; this differs from the
                    // unavailable message shown for an empty catalog.
                    if (visibleCountries.isEmpty()) {
                        EmptyState("🗂", t("cat_all_hidden_title", lang), t("cat_all_hidden_hint", lang))
                    } else {
                        // Selecting a card sets both values: selected starts the channel reload
                        // effect, and lastFocusedCode lets CountryGrid restore focus to that card
                        // after back.
                        CountryGrid(
                            countries = visibleCountries,
                            gridState = gridState,
                            focusedCode = lastFocusedCode
                        ) { c ->
                            selected = c
                            lastFocusedCode = c.code
                        }
                    }
                }
            }
        } else {
            // Earlier branches handle selected == null, so this branch only runs with a country
            // set.
            val country = selected!!
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Unlike the back key, this button leaves at once even with search open; the
                    // reload effect then resets the search when selected becomes null.
                    TextButton(onClick = {
                        selected = null
                        channels = emptyList()
                    }) { Text("← " + t("back", lang), fontSize = 15.sp) }
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        country.flag + "  " + country.name,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    // Search Trigger
                    IconButton(onClick = {
                        channelSearchVisible = !channelSearchVisible
                        if (!channelSearchVisible) channelSearch = ""
                    }) {
                        // Toggling off also clears the query, so reopening search starts blank.
                        Text(if (channelSearchVisible) "✕" else "🔍", fontSize = 18.sp)
                    }
                }

                // The row exists only while search is open; its text field is the target of
                // searchFocusRequester.
                if (channelSearchVisible) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("🔍", fontSize = 15.sp)
                        Spacer(Modifier.width(8.dp))
                        Box(modifier = Modifier.weight(1f)) {
                            // The hint sits under the transparent text field in the same Box and
                            // is drawn only while the query is blank.
                            if (channelSearch.isBlank()) {
                                Text(
                                    t("search_hint", lang),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 14.sp
                                )
                            }
                            // Each keystroke updates channelSearch, which recomputes
                            // filteredChannels and the count below.
                            BasicTextField(
                                value = channelSearch,
                                onValueChange = { channelSearch = it },
                                singleLine = true,
                                textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp),
                                modifier = Modifier.fillMaxWidth().focusRequester(searchFocusRequester)
                            )
                        }
                    }
                }

                // The empty check uses the unfiltered list; a list that is non-empty but fully
                // filtered out by search or the dead set shows "no results" further down.
                if (channelsLoading) {
                    LoadingState(t("world_loading", lang))
                } else if (channels.isEmpty()) {
                    EmptyState("📺", t("world_no_channels", lang))
                } else {
                    // Shows the filtered count, so it changes with the query and the dead set, not
                    // with the raw catalog size.
                    Text(
                        t("channel_count", lang) + ": " + filteredChannels.size,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    if (filteredChannels.isEmpty()) {
                        EmptyState("🔍", t("no_results", lang))
                    } else {
                        // The list uses channelListState, which is recreated per country code, so
                        // each country starts at the top; taps resolve against the full unfiltered
                        // channel list held in channelsState.
                        ChannelList(
                            filteredChannels,
                            emptyList<EpgProgram>(),
                            lang,
                            { ch ->
                                scope.launch {
                                    resolveAndPlayFromChannels(ch, channelsState, onPlay, connectingState)
                                }
                            },
                            listState = channelListState,
                            retainFocus = true,
                            favoriteController = worldFavoriteController
                        )
                    }
                }
            }
        }
        // Drawn last inside the Box so it covers whichever view is showing; 0x99 alpha is 153/255,
        // about 60% black.
        if (connecting) {
            // Dimmed overlay shown while a channel is being opened.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x99000000)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary, strokeWidth = 3.dp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        t("world_connecting", lang),
                        color = Color(0xFFE9EEF6),
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

/** Adaptive grid of country cards; restores focus to the card whose code
 *  is [focusedCode]. */
@Composable
private fun CountryGrid(
    countries: List<WorldCountry>,
    gridState: LazyGridState,
    focusedCode: String?,
    onSelect: (WorldCountry) -> Unit
) {
    // One requester shared by the grid; CountryGridItem attaches it only to the card whose code
    // matches focusedCode.
    val restoreFocus = remember { FocusRequester() }
    // TV focus restoration: scroll the remembered country's cell into view,
    // give the new tree a beat to attach, and restore focus guarded with
    // runCatching so a missing focus target drops focus instead of crashing.
    LaunchedEffect(focusedCode, countries) {
        // Restarts when the code or the list changes, e.g. after a country is hidden, so focus is
        // placed again against the new indices.
        val code = focusedCode
        if (code.isNullOrBlank() || countries.isEmpty()) return@LaunchedEffect
        val index = countries.indexOfFirst { it.code == code }
        if (index < 0) return@LaunchedEffect
        // Scrolls only when the target cell is not already visible, so returning to an on-screen
        // card does not move the grid.
        if (gridState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            runCatching { gridState.scrollToItem(index) }
        }
        delay(60)
        runCatching { restoreFocus.requestFocus() }
    }
    // Adaptive columns fit as many 132dp cells as the width allows: at 600dp with 12dp spacing,
    // (600 + 12) / (132 + 12) = 4.25, giving 4 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(132.dp),
        state = gridState,
        contentPadding = PaddingValues(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keyed by country code so each card keeps its identity when the
        // list changes.
        items(countries.size, key = { countries[it].code }) { index ->
            CountryGridItem(index, countries, focusedCode.orEmpty(), restoreFocus, onSelect)
        }
    }
}

/**
 * One country tile: flag above a name of up to two lines, with its background and name weight
 * depending on focus. The modifier order matters: clip comes before background so the fill follows
 * the rounded shape, and the requester and focus listener sit before clickable so they act on the
 * focus target that clickable adds.
 */
@Composable
private fun CountryCard(
    country: WorldCountry,
    requester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // Focus state drives the background, the name weight and the shared
    // TV focus highlight.
    var focused by remember { mutableStateOf(false) }
    // The same shape is used for the clip and for tvFocusHighlight, so the highlight matches the
    // card's corners.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(104.dp)
            .clip(shape)
            .background(
                if (focused) MaterialTheme.colorScheme.surfaceVariant
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.32f)
            )
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A blank flag falls back to a plain flag emoji so every card keeps the same layout.
        Text(
            if (country.flag.isNotBlank()) country.flag else "🏳️",
            fontSize = 34.sp
        )
        // Names longer than two lines are cut with an ellipsis; the fixed 104dp height keeps rows
        // even.
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            country.name,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Connects one grid cell to its country card, attaching the shared restore requester only for the
 * matching code.
 */
@Composable
private fun LazyGridItemScope.CountryGridItem(
    index: Int,
    items: List<WorldCountry>,
    focusCode: String,
    restoreFocus: FocusRequester,
    onSelect: (WorldCountry) -> Unit,
) {
    // Codes must be unique within the list, since they are also the lazy grid keys.
    val c = items[index]
    // Only this comparison decides which card can receive restored focus; every other card gets a
    // null requester.
    val isFocused = c.code == focusCode
    // Only the previously focused country gets the requester so focus can be restored to it.
    val requester = if (isFocused) restoreFocus else null
    // Remembered per country and callback, so the card gets the same lambda across recompositions
    // until either input changes.
    val onClick = remember(onSelect, c) { { onSelect(c) } }
    CountryCard(
        c,
        requester,
        onClick,
    )
}

/**
 * Resolve a channel's current stream via the worldTV repo, then fire onPlay() with the
 * resolved channel, or with the original one if resolving fails.
 */
private suspend fun resolveAndPlay(
    ch: Channel,
    favChannels: List<Channel>,
    onPlay: (Channel) -> Unit,
    resolving: MutableState<Boolean>,
) {
    // Set before the lookup so the overlay appears while pickStream runs.
    resolving.value = true
    // Any exception other than cancellation falls back to the unresolved channel, so onPlay is still called.
    val resolved = try { WorldTvRepository.pickStream(ch, favChannels) } catch (e: CancellationException) { resolving.value = false; throw e } catch (e: Exception) { ch }
    // Cleared before onPlay so the overlay is already gone when playback takes over; on
    // cancellation it was cleared in the catch and the exception rethrown.
    resolving.value = false
    // Gets either the resolved channel or, after a failure, the tapped channel unchanged.
    onPlay(resolved)
}

/**
 * Resolve a channel's current stream against the channels currently held in the state,
 * then fire onPlay() with the resolved channel, or with the original one if resolving fails.
 */
private suspend fun resolveAndPlayFromChannels(
    ch: Channel,
    channels: MutableState<List<Channel>>,
    onPlay: (Channel) -> Unit,
    resolving: MutableState<Boolean>,
) {
    // Same flow as resolveAndPlay; only the source of the candidate list differs.
    resolving.value = true
    // Reads the state's list at call time, so the newest channels are used; any exception other
    // than cancellation falls back to ch.
    val resolved = try { WorldTvRepository.pickStream(ch, channels.value) } catch (e: CancellationException) { resolving.value = false; throw e } catch (e: Exception) { ch }
    // Cleared on the normal and failure paths alike, since both reach here once the try expression
    // returns.
    resolving.value = false
    // Called exactly once per completed lookup; a cancelled lookup never reaches onPlay.
    onPlay(resolved)
}
