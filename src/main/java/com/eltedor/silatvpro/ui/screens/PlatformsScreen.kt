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
    // Selection and the open search pair live only in this composition, not in the view model, so
    // they reset whenever the screen leaves composition. Children get the MutableState holders so
    // they can write them.
    val selectedPlatformState = remember { mutableStateOf<PlatformEngine.Platform?>(null) }
    val selectedPlatform by selectedPlatformState
    val searchPairState = remember { mutableStateOf<Pair<String, Int>?>(null) }
    var searchPair by searchPairState
    val seriesQueryState = remember { mutableStateOf("") }
    val seriesQuery by seriesQueryState
    // A whitespace-only query counts as not searching.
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
    // A tap marks the channel as now playing before starting playback. The action plays it
    // fullscreen instead.
    val onChannelClick: (Channel) -> Unit = {
        vm.nowPlaying(it)
        vm.play(it)
    }
    val onChannelAction: (Channel) -> Unit = { vm.playFullscreen(it) }
    // Back is intercepted only while a search pair is open. Clearing it hands back presses to
    // outer handlers again.
    BackHandler(enabled = searchPair != null) {
        searchPair = null
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // The hero is dropped while a query is active, so results start at the top.
        if (heroChannel != null && !isSearching) {
            item("hero") {
                PlatformHero(heroChannel, lang, onChannelClick, onChannelAction)
                Spacer(modifier = Modifier.height(Dimens.spaceMd))
            }
        }
        item("subtitle") {
            Text(t("platforms_subtitle", lang), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = Dimens.spaceXs, top = Dimens.spaceXs, bottom = Dimens.spaceSm))
        }
        // The index is loaded and has platforms, but all of them are hidden. This is kept apart
        // from the loading case.
        if (matchIndex != null && visiblePlatforms.isEmpty() && allPlatforms.isNotEmpty()) {
            item("all_hidden") {
                EmptyState("🗂", t("cat_all_hidden_title", lang), t("cat_all_hidden_hint", lang))
            }
        }
        if (favoritePlatforms.isNotEmpty()) {
            item("fav_platforms_label") {
                PlatformSectionLabel("⭐ " + t("favorite_platforms", lang), Dimens.spaceXs)
            }
            item("fav_platforms") {
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    val gap = Dimens.spaceMd
                    // Six cards per row, clamped to 176..210 dp
                    val cardWidth = ((maxWidth - gap * 5f) / 6f).coerceIn(176.dp, 210.dp)
                    // The image is 1.16 times the card width, so a 200 dp card gets a 232 dp
                    // image. The row is one gap taller than that.
                    val imageHeight = cardWidth * 1.16f
                    LazyRow(
                        modifier = Modifier.fillMaxWidth().height(imageHeight + gap),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = Dimens.spaceXs),
                        horizontalArrangement = Arrangement.spacedBy(gap)
                    ) {
                        platformsRowContent(
                            favoritePlatforms,
                            cardWidth,
                            imageHeight,
                            channelImageUrls,
                            platform,
                            lang,
                            selectedPlatformState,
                            searchPairState,
                            this
                        )
                    }
                }
            }
        }
        // The cards row is always present, even while loading.
        item("platform_cards") {
            PlatformCardsItem(
                visiblePlatforms,
                channelImageUrls,
                platform,
                lang,
                selectedPlatformState,
                searchPairState,
                this
            )
        }
        // The search field appears only once a platform is chosen and has items.
        if (matchIndex != null && platform != null && platformItems.isNotEmpty()) {
            item("platform_search") {
                PlatformSearchItem(lang, seriesQueryState, this)
            }
        }
        // Exactly one branch shows. Loading comes first, then a selected platform with no items,
        // then a search with no hits. Series and movies render only when none of these apply.
        if (matchIndex == null) {
            item("loading") {
                LoadingItem(lang, this)
            }
        } else if (platform != null && platformItems.isEmpty()) {
            item("empty") {
                EmptyItem(lang, this)
            }
        } else if (isSearching && searchResults.isEmpty()) {
            item("search_empty") {
                SearchEmptyItem(lang, this)
            }
        } else {
            if (seriesList.isNotEmpty()) {
                item("series_label") {
                    SeriesLabelItem(lang, this)
                }
                // Series keys must be unique and must not clash with the fixed item keys here,
                // because LazyColumn throws on duplicate keys.
                items(seriesList, key = { seriesKey(it) }) { series ->
                    SeriesItem(series, lang, onChannelClick, searchPairState, this)
                }
            }
            if (movieList.isNotEmpty()) {
                item("movies_label") {
                    MoviesLabelItem(lang, this)
                }
                item("movies_row") {
                    MoviesRowItem(movieList, scope, onChannelAction, this)
                }
            }
        }
    }
}
