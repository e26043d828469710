/*
 * Draws the media item at a row index as a PosterMediaCard, using the poster width, poster height
 * and new-badge text that every card in the row shares. A click sends that same item to onClick.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal class PosterRowItemContent(
    private val items: List<Pair<Long, HomeMediaItem>>,
    private val posterW: Dp,
    private val posterH: Dp,
    private val newBadgeText: String,
    private val onClick: (HomeMediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Only the HomeMediaItem half of each pair is used here; the Long half is ignored.
        val item = items[index].second
        PosterMediaCard(
            item = item,
            posterW = posterW,
            posterH = posterH,
            newBadgeText = newBadgeText,
            onClick = { onClick(item) },
        )
    }
}
