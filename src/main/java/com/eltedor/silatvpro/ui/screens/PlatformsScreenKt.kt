package com.eltedor.silatvpro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.data.PlatformFavoritesStore
import com.eltedor.silatvpro.engine.PlatformEngine
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.withStableKeys
import com.eltedor.silatvpro.ui.theme.Dimens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PlatformsScreen(
    channels: List<Channel>,
    lang: Lang,
    onPlay: (Channel) -> Unit,
    onOpenInfo: (Channel) -> Unit,
) {
    var selected by remember { mutableStateOf<PlatformEngine.Platform?>(null) }

    /** Açık satırın anahtarı + indeks. */
    var expandedKey by remember { mutableStateOf<Pair<String, Int>?>(null) }
    var searchQuery by remember { mutableStateOf("") }

    // The match index is built on Dispatchers.Default and rebuilt whenever channels change; until
    // it finishes, idx is null and every content list stays empty.
    val index by produceState(initialValue = null as Pair<PlatformEngine.MatchIndex, Map<String, Int>>?, key1 = channels) {
        value = withContext(Dispatchers.Default) { buildMatchIndex(channels) }
    }
    val idx = index?.first
    val platformCounts = index?.second.orEmpty()

    val activePlatforms = remember(platformCounts) {
        PlatformEngine.platforms.filter { (platformCounts[it.id] ?: 0) > 0 }
    }

    val catVersion = CategoryManager.version
    // Reading CategoryManager.version here makes hide/unhide changes re-run this filter.
    val displayedPlatforms = remember(activePlatforms, catVersion) {
        activePlatforms.filter { !CategoryManager.isHidden(MenuItem.PLATFORMS, it.id) }
    }

    val context = LocalContext.current
    LaunchedEffect(Unit) {
        PlatformFavoritesStore.init(context)
    }

    val favIds = PlatformFavoritesStore.ids
    // favIds is a key only so favourite toggles recompute this list.
    val favActual = remember(displayedPlatforms, favIds) {
        displayedPlatforms.filter { PlatformFavoritesStore.isFavorite(it.id) }
    }

    val scope = rememberCoroutineScope()

    LaunchedEffect(displayedPlatforms) {
        // Seçili platform yoksa ya da artık listede değilse ilk platforma geç.
        if (selected == null || displayedPlatforms.none { it.id == selected?.id }) {
            selected = displayedPlatforms.firstOrNull()
        }
    }

    val platform = selected
    val fullContent = remember(idx, platform?.id) {
        if (idx == null || platform == null) emptyList() else PlatformEngine.contentFor(channels, idx, platform)
    }
    // A whitespace-only query counts as no query.
    val q = searchQuery.trim()
    val hasQuery = q.isNotEmpty()
    val filtered = remember(fullContent, q) {
        if (q.isEmpty()) fullContent
        else {
            val nq = q.platformSearchNormalize()
            fullContent.filter { c -> c.name.platformSearchNormalize().contains(nq) || c.seriesName?.platformSearchNormalize()?.contains(nq) == true }
        }
    }
    val seriesList = remember(filtered) { M3UEnrichment.buildSeries(filtered) }
    val moviesList = remember(filtered) {
        withStableKeys(filtered.filter { !it.isLive && it.seriesName == null }) { ch ->
            var h = 1125899906842597L
            ch.url.forEach { h = 31L * h + it.code }
            h = 31L * h + ch.name.hashCode()
            h.toString()
        }
    }
    val featuredItem = remember(fullContent) {
        // Prefers the first movie, neither live nor series; falls back to the first item, or null
        // when empty.
        fullContent.firstOrNull { !it.isLive && it.seriesName == null } ?: fullContent.firstOrNull()
    }

    // Switching platform closes any expanded row and clears the search.
    LaunchedEffect(platform?.id) {
        expandedKey = null
        searchQuery = ""
    }
    // Back closes the expanded row only while one is open; otherwise it falls through.
    BackHandler(enabled = expandedKey != null) { expandedKey = null }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Dimens.screenPadding),
        contentPadding = PaddingValues(bottom = Dimens.spaceXxl),
    ) {
        // State is passed as getter and setter lambdas so the builder reads current values.
        buildLazyContent(featuredItem, hasQuery, idx, displayedPlatforms, activePlatforms, favActual, platform, fullContent, filtered, seriesList, moviesList, lang, onPlay, onOpenInfo, platformCounts, { selected }, { selected = it }, { expandedKey }, { expandedKey = it }, { searchQuery }, { searchQuery = it }, scope, this)
    }
}
