/*
 * Callback holding a channel and a removal function; invoking it passes the channel to that
 * function.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

internal class RemoveFavoriteAction2(
    private val removeFav: (Channel) -> Unit,
    private val item: Channel,
) : () -> Unit {
    override fun invoke() {
        removeFav(item)
    }
}
