package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.ui.theme.Dimens

// Draws one series: its poster or initial, its title, a favorite marker,
// and the season and episode rows.
@Composable
private fun PlatformSeriesRow(
    series: Series,
    lang: Lang,
    expandedSeason: Int?,
    onSeasonToggle: (Int) -> Unit,
    onEpisode: (Channel) -> Unit
) {
    // Season keys in ascending order, recomputed only when the series changes; both the tap
    // handler and the season buttons use this order.
    val seasons = remember(series) { series.seasons.keys.sorted() }
    val scope = rememberCoroutineScope()
    // Kept per series so the favorite lookup and the long-press playback use the same entry.
    val representative = remember(series) { FavoritesRepository.seriesRepresentative(series.name, series.groupTitle, series.posterUrl) }
    // Recomputed on every recomposition rather than remembered, so the star follows changes to the
    // favorites list; a series counts as a favorite when any entry shares its representative's
    // url.
    val isFavorite = FavoritesRepository.favorites.any { it.url == representative.url }
    // Focus state is not keyed on the series, so it persists across recompositions of this row.
    val cardFocusedState = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.spaceSm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Series poster — short tap → seasons
            Box(
                modifier = Modifier
                    .width(96.dp)
                    .aspectRatio(Dimens.posterAspectRatio)
                    .onFocusChanged { onCardFocusChanged(cardFocusedState, it) }
                    .clip(RoundedCornerShape(Dimens.radiusMd))
                    .border(
                        width = if (isCardFocused(cardFocusedState)) Dimens.focusBorderWidth else 0.dp,
                        color = if (isCardFocused(cardFocusedState)) Color.White.copy(alpha = 0.82f) else Color.Transparent,
                        shape = RoundedCornerShape(Dimens.radiusMd)
                    )
                    .background(
                        brush = Brush.linearGradient(listOf(Color(0xFF2A2A3A), Color(0xFF15151E)))
                    )
                    .combinedClickable(
                        onClick = { toggleSeason(seasons, onSeasonToggle) },
                        onLongClick = { playChannel(scope, representative) }
                    )
            ) {
                // An empty or whitespace-only url falls back to the initial.
                if (series.posterUrl.isNotBlank()) {
                    AsyncImage(model = series.posterUrl, contentDescription = series.name,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    // take(1) on an empty name returns an empty string, so a nameless series shows
                    // a blank tile without throwing.
                    Text(series.name.take(1).uppercase(),
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                // Drawn after the image so the star sits on top of it.
                if (isFavorite) {
                    Text("★", color = Color(0xFFFFC400), fontSize = 15.sp,
                        modifier = Modifier.align(Alignment.TopEnd).padding(Dimens.spaceXs))
                }
            }
            Spacer(Modifier.width(Dimens.spaceLg))
            // Weight gives the title column the width left after the poster, and long names end in
            // an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(series.name, color = Color.White, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(Dimens.spaceSm))
                // Season buttons
                LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.spaceMd)) {
                    seasonsContent(seasons, series, expandedSeason, lang, onSeasonToggle, scope = this)
                }
            }
        }
        // Episode row (only for expanded season)
        if (expandedSeason != null) {
            Spacer(Modifier.height(Dimens.spaceMd))
            // A season number missing from the map gives an empty row instead of failing.
            val episodes = series.seasons[expandedSeason] ?: emptyList()
            LazyRow(
                contentPadding = PaddingValues(start = 112.dp, top = Dimens.spaceXs, bottom = Dimens.spaceSm),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXl)
            ) { episodesContent(episodes, lang, onEpisode, scope = this) }
        }
    }
}
