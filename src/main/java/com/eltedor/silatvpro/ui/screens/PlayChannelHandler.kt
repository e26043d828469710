/*
 * Wraps an onPlay callback as a Channel handler that forwards each channel unchanged.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

internal class PlayChannelHandler(
    private val onPlay: (Channel) -> Unit
) : (Channel) -> Unit {
    override fun invoke(ch: Channel) {
        onPlay(ch)
    }
}
