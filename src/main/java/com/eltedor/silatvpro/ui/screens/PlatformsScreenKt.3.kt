package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.theme.Dimens

// Draws one platform tile with its image, focus highlight, title, year and favorite star.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PlatformContentCard(
    modifier: Modifier,
    entry: PlatformRowEntry,
    featured: Boolean,
    isFavorite: Boolean = false,
    onLongClick: () -> Unit = {},
    onClick: () -> Unit
) {
    // Starts unfocused; it drives the scale, shadow depth, border and title weight together.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    val accent = MaterialTheme.colorScheme.primary

    // Modifier order matters here. onFocusChanged sits before combinedClickable, which supplies
    // the focus target, so it can observe that target's focus. The shadow is drawn before clip
    // with clip = false so it falls outside the rounded shape. Clip comes before border and
    // background so both, and the image, follow the corners.
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(
                focused = focused,
                shape = shape,
                focusedScale = 1.12f
            )
            .shadow(
                elevation = if (focused) Dimens.elevationCard * 1.45f else Dimens.elevationCard,
                shape = shape,
                clip = false,
                ambientColor = accent.copy(alpha = 0.52f),
                spotColor = accent.copy(alpha = 0.52f)
            )
            .clip(shape)
            .border(
                width = when {
                    // Focus outranks featured, so featured styling only shows while the tile is
                    // unfocused.
                    focused -> Dimens.focusBorderWidth
                    featured -> 1.5.dp
                    else -> 1.dp
                },
                color = when {
                focused -> Color.White.copy(alpha = 0.82f)
                featured -> accent.copy(alpha = 0.42f)
                else -> Color.White.copy(alpha = 0.14f)
            },
                shape = shape
            )
            .background(Color(0xFF12141A))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // A blank URL skips the image request and leaves the dark background showing.
        if (entry.imageUrl.isNotBlank()) {
            AsyncImage(
                model = entry.imageUrl,
                contentDescription = entry.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // The 24dp top padding gives the gradient room to fade in above the text so the title
        // stays readable over any image.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color(0xCC000000)) // Dark gradient at bottom
                    )
                )
                .padding(start = Dimens.spaceSm, top = 24.dp, end = Dimens.spaceSm, bottom = Dimens.spaceSm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A single line keeps long titles from pushing the year row out of the overlay.
            Text(
                text = entry.title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = if (focused || featured) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1
            )
            // With no year, the row is omitted rather than left empty.
            entry.year?.let {
                Text(
                    text = it.toString(),
                    color = Color.White.copy(alpha = 0.84f),
                    fontSize = 11.sp
                )
            }
        }
        // Declared last so the star draws above the image and overlay.
        if (isFavorite) {
            Text(
                text = "★",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(Dimens.spaceSm),
                color = Color(0xFFFFC400),
                fontSize = 16.sp
            )
        }
    }
}
