/*
 * A click handler that passes its bound channel to onPick.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

private class MultiViewPickOnClick(private val onPick: (Channel) -> Unit, private val ch: Channel) : () -> Unit {
    override fun invoke() { onPick(ch) }
}
