/*
 * Compose pieces for the touch screens. A shared TouchCard draws an image box with a title and an
 * optional subtitle, and wrappers give it a fixed width for watch entries, channels and series.
 * The file also provides an adaptive grid and simple title, source and destination elements.
 * Widths come from cardWidthDp by device class and card kind, and the grid uses the same numbers
 * as its minimum column width. A card's height follows from its width through the kind's aspect
 * ratio.
 */
package com.eltedor.silatvpro.ui.touch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.provider.ManagedSource
import com.eltedor.silatvpro.repository.WatchHistoryRepository

// Cards and headings of the touch screens (TouchScreens.kt). Poster cards are 2:3, wide cards 16:9.

private fun cardWidthDp(device: DeviceClass, kind: TouchLayoutRules.CardKind): Int = when (kind) {
    // Only TABLET gets the larger widths; PHONE and TV both fall to the smaller values.
    TouchLayoutRules.CardKind.POSTER -> if (device == DeviceClass.TABLET) 150 else 112
    TouchLayoutRules.CardKind.WIDE -> if (device == DeviceClass.TABLET) 240 else 176
}

@Composable
fun TouchSectionTitle(text: String) {
    Text(
        text, style = MaterialTheme.typography.titleMedium,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
    )
}

@Composable
fun TouchCard(
    title: String,
    imageUrl: String?,
    kind: TouchLayoutRules.CardKind,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // clip comes before touchClickable so the touch feedback stays inside the rounded corners. The
    // 4dp padding comes after it, so it lies within the clickable area.
    Column(Modifier.clip(shape).touchClickable(shape, onClick = onClick).padding(4.dp)) {
        // The width fills the card and aspectRatio sets the height: a 112dp poster is about 168dp
        // tall, and a 176dp wide card is 99dp tall. The dark fill shows while an image loads or
        // when there is none.
        Box(
            Modifier.fillMaxWidth()
                .aspectRatio(if (kind == TouchLayoutRules.CardKind.POSTER) 2f / 3f else 16f / 9f)
                .clip(shape).background(Color(0xFF1C1F26)),
            contentAlignment = Alignment.Center,
        ) {
            // No image request is made for a null or blank URL; only the dark box remains.
            if (!imageUrl.isNullOrBlank()) {
                // Posters are cropped to fill the box. Wide images are fitted whole, leaving dark
                // bands when their ratio differs from 16:9.
                AsyncImage(
                    model = imageUrl, contentDescription = null,
                    contentScale = if (kind == TouchLayoutRules.CardKind.POSTER) ContentScale.Crop else ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Text(title, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The subtitle line is dropped when null or blank, so cards in one row may differ in
        // height.
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun TouchCardGrid(
    device: DeviceClass,
    kind: TouchLayoutRules.CardKind,
    modifier: Modifier = Modifier,
    content: LazyGridScope.() -> Unit,
) {
    // Adaptive fits as many columns as the width allows at the given minimum. A 360dp grid with
    // 112dp posters and 8dp gaps gets (360+8)/(112+8) = 3 columns, each about 114.7dp wide.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(cardWidthDp(device, kind).dp),
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
fun WatchCard(
    device: DeviceClass,
    entry: WatchHistoryRepository.WatchEntry,
    onResume: (WatchHistoryRepository.WatchEntry) -> Unit,
) {
    Column(Modifier.width(cardWidthDp(device, TouchLayoutRules.CardKind.WIDE).dp)) {
        TouchCard(entry.name, entry.logo, TouchLayoutRules.CardKind.WIDE, entry.group, onClick = { onResume(entry) })
        // Progress is passed as a lambda, so the bar reads entry.percent when it draws.
        LinearProgressIndicator(progress = { entry.percent }, modifier = Modifier.fillMaxWidth().height(3.dp))
    }
}

@Composable
fun ChannelCard(device: DeviceClass, channel: Channel, onClick: (Channel) -> Unit) {
    // Live channels use the 16:9 card. Any other channel uses the poster card, with its year as
    // the subtitle when set.
    val kind = if (channel.isLive) TouchLayoutRules.CardKind.WIDE else TouchLayoutRules.CardKind.POSTER
    Box(Modifier.width(cardWidthDp(device, kind).dp)) {
        TouchCard(channel.name, channel.logo, kind, channel.year?.toString(), onClick = { onClick(channel) })
    }
}

@Composable
fun SeriesCard(device: DeviceClass, series: Series, onOpen: (Series) -> Unit) {
    Box(Modifier.width(cardWidthDp(device, TouchLayoutRules.CardKind.POSTER).dp)) {
        TouchCard(series.name, TouchCatalog.seriesPoster(series), TouchLayoutRules.CardKind.POSTER, onClick = { onOpen(series) })
    }
}

@Composable
fun SourceCard(source: ManagedSource, lang: Lang, onOpen: (ManagedSource) -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(shape).background(Color(0xFF1C1F26))
            .touchClickable(shape) { onOpen(source) }.padding(12.dp),
    ) {
        Text(source.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // An enabled source shows its URL; a disabled one shows a Turkish or English label chosen
        // by lang.
        Text(
            if (source.enabled) source.url else if (lang == Lang.TR) "Kapalı" else "Disabled",
            style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun DestinationChip(destination: TouchLayoutRules.Destination, lang: Lang, onGo: (TouchLayoutRules.Destination) -> Unit) {
    AssistChip(
        onClick = { onGo(destination) },
        label = { Text(destinationLabel(destination, lang)) },
        modifier = Modifier.heightIn(min = 48.dp),
    )
}
