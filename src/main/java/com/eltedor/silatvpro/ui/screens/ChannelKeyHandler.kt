/*
 * Turns a key press into a channel pick. On key-down of the centre, Enter or numpad Enter key, it
 * calls onPick and reports the event as consumed, and any other event passes on.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.eltedor.silatvpro.model.Channel

internal class ChannelKeyHandler(
    private val onPick: (Channel) -> Unit,
    private val ch: Channel,
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown acts, so the matching KeyUp returns false and one press gives one pick.
     */
    override fun invoke(ke: KeyEvent): Boolean =
        if (ke.type == KeyEventType.KeyDown &&
            (ke.key == Key.DirectionCenter || ke.key == Key.Enter || ke.key == Key.NumPadEnter)
        ) {
            onPick(ch); true
        } else {
            false
        }
}
