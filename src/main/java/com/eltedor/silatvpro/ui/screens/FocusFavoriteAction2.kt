/*
 * Callback that marks its channel as the focused one by writing it into the given state.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.model.Channel

internal class FocusFavoriteAction2(
    private val item: Channel,
    private val focusedItem: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        focusedItem.value = item
    }
}
