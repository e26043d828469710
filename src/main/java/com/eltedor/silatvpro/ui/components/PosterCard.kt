/*
 * Builds movie and series poster cards for a TV grid. PosterCard and PosterCardWide differ only in
 * the aspect ratio they pass to the shared PosterFrame. PosterFrame stacks a name-coloured
 * background, the image or a centred title, a rating/year badge and a bottom title strip. It
 * tracks focus itself, which drives both the highlight and the title style.
 */
package com.eltedor.silatvpro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.eltedor.silatvpro.ui.theme.Dimens
import com.eltedor.silatvpro.ui.theme.ScrimStrong

/** Poster görseli; adres boşsa hiçbir şey çizmez. */
@Composable
fun ChannelPoster(url: String?, modifier: Modifier = Modifier) {
    // The early return means a blank address draws nothing, leaving whatever is behind it visible.
    if (url.isNullOrBlank()) return
    AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = modifier)
}

/** Dikey film/dizi posteri: görsel, puan ve yıl rozeti, alt kısımda başlık. */
@Composable
fun PosterCard(
    title: String,
    imageUrl: String?,
    rating: Double?,
    year: Int?,
    focusColor: Color? = null,
    onClick: () -> Unit,
) {
    // The width fills the cell, and the height follows from Dimens.posterAspectRatio.
    PosterFrame(title, imageUrl, rating, year, focusColor, Dimens.posterAspectRatio, onClick)
}

/** Yatay (16:9) poster kartı; yatay kart görünümü seçiliyken kullanılır. */
@Composable
fun PosterCardWide(
    title: String,
    imageUrl: String?,
    rating: Double?,
    year: Int?,
    focusColor: Color? = null,
    onClick: () -> Unit,
) {
    // The ratio is 16:9 width to height, so a card 320dp wide is 180dp tall.
    PosterFrame(title, imageUrl, rating, year, focusColor, 16f / 9f, onClick)
}

@Composable
private fun PosterFrame(
    title: String,
    imageUrl: String?,
    rating: Double?,
    year: Int?,
    focusColor: Color?,
    aspect: Float,
    onClick: () -> Unit,
) {
    // Set by onFocusChanged and read by both the highlight and the title text.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    // The highlight sits before clip and clickable, so its scale and ring cover the whole card,
    // including the image, badge and strip. The name colour behind shows while the image loads or
    // when there is no image.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(aspect)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape, Dimens.focusScaleCard, focusColor)
            .clip(shape)
            .background(autoAvatarColor(title))
            .clickable(onClick = onClick),

    ) {
        if (imageUrl.isNullOrBlank()) {
            Text(
                title,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center).padding(Dimens.spaceSm),
            )
        } else {
            ChannelPoster(imageUrl, Modifier.fillMaxSize())
        }
        // Locale.US keeps a dot as the decimal separator, so a rating of 7.84 gives "★ 7.8". A
        // rating that is null or not above zero is left out, so only the year, or nothing,
        // remains.
        val badge = listOfNotNull(
            rating?.takeIf { it > 0 }?.let { "★ " + String.format(java.util.Locale.US, "%.1f", it) },
            year?.toString(),
        ).joinToString(" · ")
        // With neither part present, no badge box is drawn.
        if (badge.isNotEmpty()) {
            Text(
                badge,
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(Dimens.spaceXs)
                    .background(ScrimStrong, RoundedCornerShape(Dimens.radiusSm))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
        // A title strip on a dark scrim over the lower edge. Focus turns the text white and bold,
        // and it wraps to two lines, then ends with an ellipsis.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(ScrimStrong)
                .padding(horizontal = Dimens.spaceSm, vertical = Dimens.spaceXs),
        ) {
            Text(
                title,
                color = if (focused) Color.White else MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
