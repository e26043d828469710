package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.theme.Dimens

// Episode tile: thumbnail with an episode badge, title below; highlights in the primary color when focused.
@Composable
private fun EpisodeCard(
    ep: Channel,
    lang: Lang,
    onClick: () -> Unit,
) {
    // This one flag drives both the tile highlight and the title color, keeping them in step.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.RadiusMd)
    val gold = MaterialTheme.colorScheme.primary
    // The fixed 220dp width with the 16:10 ratio gives a thumbnail 137.5dp tall, so every tile in
    // a row has the same size.
    Column(
        modifier = Modifier.width(220.dp),
    ) {
        // Order matters: onFocusChanged sits before clickable so it sees the focus that clickable
        // makes possible, and shadow comes before clip so the glow is not clipped away. The
        // gradient shows when there is no image or while it loads.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 10f)
                .onFocusChanged { focused = it.isFocused }
                .tvFocusHighlight(focused = focused, shape = shape, 1.12f)
                .shadow(
                    elevation = if (focused) Dimens.ElevationFocus else 0.dp,
                    shape = shape, ambientColor = gold, spotColor = gold,
                )
                .clip(shape)
                .background(
                    brush = Brush.linearGradient(listOf(Color(0xFF2A2A3A), Color(0xFF15151E)))
                )
                .clickable { onClick() },
        ) {
            // A blank logo skips the image request entirely and leaves the gradient visible.
            if (ep.logo.isNotBlank()) {
                AsyncImage(
                    model = ep.logo,
                    contentDescription = ep.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Episode number badge
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(Dimens.SpaceSm)
                    .background(Color(0x99000000), RoundedCornerShape(Dimens.RadiusPill))
                    .padding(horizontal = Dimens.SpaceSm, vertical = Dimens.SpaceXxs),
            ) {
                // A null episode number shows as "-" so the badge never reads "null".
                Text(
                    "${t("episode", lang)} ${ep.episode ?: "-"}",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(Dimens.SpaceXs))
        // A single line keeps tile heights equal however long the name is.
        Text(
            ep.name,
            color = if (focused) gold else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
        )
    }
}
