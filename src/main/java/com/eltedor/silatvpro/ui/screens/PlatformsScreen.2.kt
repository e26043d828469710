/*
 * Renders the platforms screen as one lazy column whose content comes from buildLazyContent. It
 * feeds that builder the view model's collected state plus three screen-local values: the selected
 * platform, a search pair and a series query. These local values are passed as getter and setter
 * lambdas, so the builder reads and writes the remembered holders directly. Channel taps go to the
 * view model for now-playing and playback, and the action path plays fullscreen.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eltedor.silatvpro.engine.PlatformEngine
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.EmptyState
import com.eltedor.silatvpro.ui.theme.Dimens
import kotlin.ranges.coerceIn

@Composable
fun PlatformsScreen(vm: AppViewModel) {
    val state by vm.state.collectAsState()
    val lang = state.lang
    val heroChannel = state.channel
    val matchIndex = state.matchIndex
    val channelImageUrls = state.channelImageUrls
    // Remembered without keys, so the selection survives recomposition but resets when the screen
    // leaves composition; null means no platform is chosen.
    val selectedPlatformState = remember { mutableStateOf<PlatformEngine.Platform?>(null) }
    val selectedPlatform by selectedPlatformState
    val searchPairState = remember { mutableStateOf<Pair<String, Int>?>(null) }
    var searchPair by searchPairState
    val seriesQueryState = remember { mutableStateOf("") }
    val seriesQuery by seriesQueryState
    // Only a query with non-whitespace text turns searching on, so "  " counts as not searching.
    val isSearching = seriesQuery.isNotBlank()
    val scope = rememberCoroutineScope()
    val platform = selectedPlatform
    val allPlatforms = matchIndex?.platforms.orEmpty()
    val visiblePlatforms = state.visiblePlatforms
    val favoritePlatforms = state.favoritePlatforms
    val platformItems = state.platformItems
    val searchResults = state.searchResults
    val seriesList = state.series
    // Movies are listed once per stream URL
    val movieList = remember(state.movies) { state.movies.asSequence().distinctBy { it.url }.toList() }
    // nowPlaying runs before play, so the now-playing call is made before playback starts.
    val onChannelClick: (Channel) -> Unit = {
        vm.nowPlaying(it)
        vm.play(it)
    }
    val onChannelAction: (Channel) -> Unit = { vm.playFullscreen(it) }
    // Back is caught only while a search pair is set; the first press clears it, and later presses
    // reach the normal back handling.
    BackHandler(enabled = searchPair != null) {
        searchPair = null
    }
    // Movies are mapped to (url, movie) pairs on each recomposition; after the url de-duplication
    // above, every key is unique.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // The list body is the one the host version builds.
        buildLazyContent(heroChannel, isSearching, matchIndex, visiblePlatforms, allPlatforms, favoritePlatforms, platform, platformItems, searchResults, seriesList, movieList.map { it.url to it }, lang, onChannelClick, onChannelAction, channelImageUrls, { selectedPlatformState.value }, { selectedPlatformState.value = it }, { searchPair }, { searchPair = it }, { seriesQueryState.value }, { seriesQueryState.value = it }, scope, this)
    }
}
