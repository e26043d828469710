/*
 * Shows the favorite channel at one grid index as a FavoritePoster, with focus, select and remove
 * callbacks bound to that channel.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.eltedor.silatvpro.model.Channel

@Composable
fun LazyGridItemScope.FavoriteGridItem(
    items: List<Pair<String, Channel>>,
    index: Int,
    focusedItem: MutableState<Channel?>,
    onSelect: (Channel) -> Unit,
    removeFav: (Channel) -> Unit,
) {
    // An index outside items throws IndexOutOfBoundsException, and the String half of the pair is
    // not used.
    val item = items[index].second
    // Each callback is remembered against its inputs, so recomposing with the same channel and
    // callbacks reuses the same action object.
    FavoritePoster(
        channel = item,
        onFocused = remember(focusedItem, item) { FocusFavoriteAction(item, focusedItem) },
        onClick = remember(onSelect, item) { SelectFavoriteAction(onSelect, item) },
        onRemove = remember(removeFav, item) { RemoveFavoriteAction(removeFav, item) },
    )
}
