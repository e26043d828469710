package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.eltedor.silatvpro.ui.theme.Dimens

// region PlatformContentRow

@Composable
private fun PlatformContentRow(
    entries: List<PlatformRowEntry>,
    isFavorite: (Int) -> Boolean = { false },
    onLongClick: (Int) -> Unit = {},
    onClick: (Int) -> Unit
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val sectionMaxWidth = maxWidth
        val gap = Dimens.SpaceMd
        // Width for six cards per row, clamped, then enlarged and capped
        val autoCardWidth = ((sectionMaxWidth - (gap * 5f)) / 6f)
            .coerceIn(142.dp, 190.dp) * 1.12f
        // The clamp holds cards between 142 and 190 dp before scaling, so the result runs from
        // about 159 to 212.8 dp. For example, a 1200 dp width with a 16 dp gap gives (1200 − 80) /
        // 6 ≈ 186.7 dp, which scales to about 209 dp.
        val cardW = autoCardWidth.coerceAtMost(214.dp)
        // Height is 58% of width, so a 212.8 dp card is about 123 dp tall.
        val cardH = cardW * 0.58f
        // The row has a fixed height, so the extra SpaceSm must cover the SpaceXs top and bottom
        // padding around each card.
        val rowHeight = cardH + Dimens.SpaceSm
        val horizontalInset = Dimens.SpaceSm
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight),
            contentPadding = PaddingValues(
                start = horizontalInset,
                end = Dimens.SpaceMd,
                top = Dimens.SpaceXs,
                bottom = Dimens.SpaceXs
            ),
            horizontalArrangement = Arrangement.spacedBy(gap)
        ) {
            // Keys must be unique, so a duplicate entry id makes the LazyRow throw. Callbacks get
            // the list index, not the id.
            items(entries.size, key = { entries[it].id }) { idx ->
                val e = entries[idx]
                PlatformContentCard(
                    modifier = Modifier
                        .width(cardW)
                        .height(cardH),
                    entry = e,
                    isFirst = idx == 0,
                    isFavorite = isFavorite(idx),
                    onLongClick = { onLongClick(idx) },
                    onClick = { onClick(idx) }
                )
            }
        }
    }
}

// endregion

// region PlatformSectionLabel
@Composable
private fun PlatformSectionLabel(title: String, topPadding: Dp = Dimens.SpaceXs) {
    Row(
        modifier = Modifier.padding(top = topPadding, bottom = Dimens.SpaceXs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Small pill-shaped accent bar in the primary colour, drawn to the left of the title.
        Box(
            modifier = Modifier
                .height(18.dp)
                .width(4.dp)
                .clip(RoundedCornerShape(Dimens.RadiusPill))
                .background(MaterialTheme.colorScheme.primary)
        )
        Spacer(modifier = Modifier.width(Dimens.SpaceSm))
        Text(
            text = title,
            color = Color.White.copy(alpha = 0.96f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }
}


// endregion
