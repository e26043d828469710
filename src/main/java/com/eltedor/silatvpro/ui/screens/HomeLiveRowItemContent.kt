/*
 * Draws the channel at a row index as a HomeLiveCard, and sends that same channel to onClick when
 * the card is clicked.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.eltedor.silatvpro.model.Channel

internal class HomeLiveRowItemContent(
    private val items: List<Pair<Long, Channel>>,
    private val onClick: (Channel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Only the Channel half of each pair is used here; the Long half is ignored.
        val channel = items[index].second
        HomeLiveCard(channel = channel, onClick = { onClick(channel) })
    }
}
