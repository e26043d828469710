/*
 * Copies a node's focus flag into a boolean state, so any composable that reads the state
 * recomposes when focus changes.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class ChannelFocusListener(
    private val state: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        state.value = it.isFocused
    }
}
