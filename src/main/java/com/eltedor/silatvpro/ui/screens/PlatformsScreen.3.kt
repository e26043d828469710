package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.eltedor.silatvpro.data.TMDbRepository
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.MovieInfo
import com.eltedor.silatvpro.ui.components.TvActionButton
import com.eltedor.silatvpro.ui.theme.Dimens

@Composable
private fun PlatformHero(
    channel: Channel,
    lang: Lang,
    onPlay: (Channel) -> Unit,
    onOpenInfo: (Channel) -> Unit,
) {
    // TMDB'den zengin meta
    var info by remember(channel.url) { mutableStateOf<MovieInfo?>(null) }
    // Keyed on the URL so a new channel cancels the previous lookup and starts a fresh one;
    // remember is keyed the same way, so stale metadata is dropped.
    LaunchedEffect(channel.url) {
        // Lookup is skipped when TMDB is not configured and for live or AceStream channels; any
        // failure also leaves info null, so the hero falls back to channel fields.
        info = if (!TMDbRepository.isConfigured()) null
        else if (channel.isLive() || channel.isAceStream()) null
        else try {
            TMDbRepository.findMovieInfo(channel.name, channel.seriesName != null, true)
        } catch (e: Exception) {
            null
        }
    }
    // Image priority is backdrop, then poster, then channel logo; blank strings count as missing.
    // When all are missing, only the surfaceVariant background shows.
    val heroImage = info?.backdropUrl?.takeIf { it.isNotBlank() }
        ?: info?.posterUrl?.takeIf { it.isNotBlank() }
        ?: channel.logo.takeIf { it.isNotBlank() }
    val title = info?.title?.takeIf { it.isNotBlank() } ?: channel.name
    // TMDB rating wins over the channel's own rating when both exist.
    val rating = info?.rating ?: channel.rating
    val overview = info?.overview?.takeIf { it.isNotBlank() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(Dimens.radiusLg))
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        if (heroImage != null) {
            AsyncImage(
                model = heroImage,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Alt-gradient (kontrast için)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0x22000000), Color(0xF2000000)),
                    ),
                ),
        )
        // Declared after the image and gradient so the text draws on top; Box stacks children in
        // order.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(Dimens.spaceLg),
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (rating != null) {
                    Text(
                        text = "⭐ ${"%.1f".format(rating)}",
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                    // Gap sits inside the rating branch so the year has no leading space when
                    // there is no rating.
                    Spacer(Modifier.width(10.dp))
                }
                // Year always comes from the channel, never from TMDB.
                if (channel.year != null) {
                    Text(
                        text = channel.year.toString(),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                    )
                }
            }
            if (overview != null) {
                // Spacer lives inside the branch so no empty gap appears without an overview.
                Spacer(Modifier.height(6.dp))
                Text(
                    text = overview,
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
                verticalAlignment = Alignment.Top,
            ) {
                TvActionButton("▶ ${t("play", lang)}", { onPlay(channel) }, primary = true)
                TvActionButton("ℹ ${t("info", lang)}", { onOpenInfo(channel) })
            }
        }
    }
}
