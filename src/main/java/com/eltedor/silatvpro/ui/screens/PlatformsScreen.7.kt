package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.engine.PlatformEngine
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.theme.Dimens

/**
 * A tile for one platform, with a logo, a name, an item count, an accent bar and a favorite star;
 * selected and focused states change its look.
 */
@Composable
private fun PlatformCard(
    modifier: Modifier,
    platform: PlatformEngine.Platform,
    count: Int,
    selected: Boolean,
    lang: Lang,
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
    onClick: () -> Unit
) {
    // Local focus flag that drives the highlight, the shadow, the border and the scale; it starts
    // unfocused on every new composition.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusXl)
    val primary = Color(platform.color)
    val secondary = Color(platform.color2)

    // Order matters: onFocusChanged sits before combinedClickable so it sees the clickable's
    // focus, and shadow comes before clip so the shadow is not cut off by the rounded shape.
    Box(
        modifier = modifier
            .onFocusChanged { isFocused = it.isFocused }
            .tvFocusHighlight(isFocused, shape, scale = 1.12f)
            .shadow(
                elevation = if (isFocused || selected) Dimens.elevationCard * 1.45f else Dimens.elevationCard,
                shape = shape,
                ambientColor = primary.copy(alpha = 0.58f),
                spotColor = primary.copy(alpha = 0.58f)
            )
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.13f),
                        primary.copy(alpha = if (selected) 0.3f else 0.2f),
                        Color(0xFF0E1017).copy(alpha = 0.9f),
                        secondary.copy(alpha = if (selected) 0.18f else 0.1f)
                    )
                )
            )
            .border(
                width = if (isFocused) Dimens.focusBorderWidth else if (selected) 2.dp else 1.dp,
                color = when {
                    // Focus wins over selection, matching the border width above, so a focused and
                    // selected card shows the white border.
                    isFocused -> Color.White.copy(alpha = 0.84f)
                    selected -> primary
                    else -> Color.White.copy(alpha = 0.16f)
                },
                shape = shape
            )
            // A long press toggles the favorite; a plain click opens the platform.
            .combinedClickable(
                onLongClick = { onToggleFavorite() },
                onClick = { onClick() }
            )
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(Dimens.spaceMd),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // The weight makes the logo take all height left over, so the name, count and bar keep
            // their natural size.
            PlatformLogo(
                platform,
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = Dimens.spaceSm)
            )
            Text(
                platformDisplayName(platform),
                color = Color.White.copy(alpha = 0.94f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // With a count of 12 this reads "12 " followed by the translated label.
            Text(
                "$count ${t("content_count_label", lang)}",
                color = Color.White.copy(alpha = 0.68f),
                fontSize = 12.sp,
                maxLines = 1
            )
            Box(
                modifier = Modifier
                    .padding(top = Dimens.spaceXs)
                    .width(34.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(Dimens.radiusPill))
                    .background(primary)
            )
        }
        // Drawn after the Column so the star sits on top of it, in the top-right corner.
        Text(
            if (isFavorite) "★" else "☆",
            modifier = Modifier.align(Alignment.TopEnd).padding(Dimens.spaceSm),
            color = if (isFavorite) Color(0xFFFFC400) else Color.White.copy(alpha = 0.72f),
            fontSize = 18.sp
        )
    }
}
