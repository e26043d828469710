/*
 * Fills a lazy list with favorite rows, giving each row focus, select and remove lambdas bound to
 * its channel.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eltedor.silatvpro.model.Channel

// One FavoriteRow per favorite; only the channel of each pair is shown.
internal fun LazyListScope.favoritesScreenItems(
    items: List<Pair<String, Channel>>,
    focusedItemDelegate: MutableState<Channel?>,
    onSelect: (Channel) -> Unit,
    removeFav: (Channel) -> Unit
) {
    // The String half of each pair is dropped, and with no key given, rows are tracked by
    // position.
    items(items) { (_, channel) ->
        val onFocus = remember(focusedItemDelegate, channel) {
            { focusedItemDelegate.value = channel }
        }
        // Each lambda is remembered per callback and channel, so it is rebuilt only when either of
        // those changes.
        val onSelectClick = remember(onSelect, channel) {
            { onSelect(channel) }
        }
        val onRemove = remember(removeFav, channel) {
            { removeFav(channel) }
        }
        FavoriteRow(
            channel,
            onFocus,
            onSelectClick,
            onRemove
        )
    }
}
