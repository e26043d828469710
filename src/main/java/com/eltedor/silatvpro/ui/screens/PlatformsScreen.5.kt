package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.components.withStableKeys
import com.eltedor.silatvpro.ui.theme.Dimens
import kotlinx.coroutines.launch

/**
 * İzleme platformları ekranı.
 */

@Composable
private fun PlatformSeriesRow(
    series: Series,
    channel: Channel,
    seasons: List<Int>,
    selectedSeason: Int?,
    episodes: List<Channel>,
    lang: Lang,
    onSeasonSelected: (Int) -> Unit,
    onChannelClick: (Channel) -> Unit,
) {
    // Loads started from this scope are cancelled when the row leaves composition.
    val scope = rememberCoroutineScope()
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    Column(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .onFocusChanged { focused = it.isFocused }
                .tvFocusHighlight(focused, shape, 1.02f)
                .clickable { scope.launch { loadSeriesDetails(channel) } },
        ) {
            Text(
                text = series.key,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(
                    start = Dimens.spaceLg,
                    top = 14.dp,
                    end = Dimens.spaceLg,
                    bottom = 8.dp,
                ),
            )
            // İlk sezonu seç
            Text(
                text = t("season", lang),
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable { seasons.firstOrNull()?.let { onSeasonSelected(it) } }
                    .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
            )
            LazyRow {
                // Season numbers are the item keys, so a season listed twice would make LazyRow
                // throw on the duplicate key.
                items(seasons, key = { it }) { season ->
                    SeasonChip(
                        season = season,
                        episodeCount = series.episodesBySeason[season]?.size ?: 0,
                        selected = season == selectedSeason,
                        lang = lang,
                        onClick = { onSeasonSelected(season) },
                    )
                }
            }
        }
        // Episodes come from the caller, who filters them by selectedSeason; this row only
        // displays them.
        LazyRow {
            // LazyRow requires unique keys, so each item is keyed by the first element of the pair
            // built from the episode url, not by list position.
            items(episodes.withStableKeys { it.url }, key = { it.first }) { (_, episode) ->
                Box(modifier = Modifier.clickable { onChannelClick(episode) }) {
                    // Episode cards here never show watch progress or selection state.
                    ChannelCard(
                        channel = episode,
                        showCategoryTag = false,
                        showName = true,
                        showPlot = false,
                        watchProgress = 0f,
                        compact = true,
                        selected = false,
                        lang = lang,
                        anySelected = false,
                    )
                }
            }
        }
    }
}

/**
 * A season button showing its number and episode count; a season missing from episodesBySeason
 * shows 0 episodes.
 */
@Composable
private fun SeasonChip(
    season: Int,
    episodeCount: Int,
    selected: Boolean,
    lang: Lang,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    val primary = MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape, 1.07f)
            .then(
                if (selected) {
                    // The shadow comes before clip so the primary-colored glow is drawn outside
                    // the clipped chip shape.
                    Modifier.shadow(
                        Dimens.elevationRaised,
                        shape,
                        ambientColor = primary.copy(alpha = 0.6f),
                        spotColor = primary.copy(alpha = 0.6f),
                    )
                } else {
                    Modifier
                },
            )
            .clip(shape)
            .border(
                if (focused) Dimens.focusBorderWidth else if (selected) 2.dp else 1.dp,
                when {
                    // Focus is checked before selection, so a focused selected chip shows the
                    // white focus border rather than the primary one.
                    focused -> Color.White.copy(alpha = 0.82f)
                    selected -> primary
                    else -> Color.White.copy(alpha = 0.14f)
                },
                shape,
            )
            .background(
                if (selected) {
                    // The selected background fades from 0.55 to 0.28 alpha of the primary color,
                    // top to bottom.
                    Brush.verticalGradient(listOf(primary.copy(alpha = 0.55f), primary.copy(alpha = 0.28f)))
                } else {
                    Brush.verticalGradient(listOf(Color(0xFF1A1C25), Color(0xFF13141B)))
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
    ) {
        Text(
            text = "$season. ${t("season", lang)}",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // The count is dimmer on unselected chips so the selected one stands out.
        Text(
            text = "$episodeCount ${t("episode", lang)}",
            color = Color.White.copy(alpha = if (selected) 0.85f else 0.64f),
            fontSize = 11.sp,
        )
    }
}
