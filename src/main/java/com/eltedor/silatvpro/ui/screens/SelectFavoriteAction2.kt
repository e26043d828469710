/*
 * Callback that calls onSelect with the channel it was built with.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

internal class SelectFavoriteAction2(
    private val onSelect: (Channel) -> Unit,
    private val item: Channel,
) : () -> Unit {
    override fun invoke() {
        onSelect(item)
    }
}
