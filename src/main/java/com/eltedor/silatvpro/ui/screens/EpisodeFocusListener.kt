/*
 * Mirrors a focus state into a shared boolean, setting it true exactly while focused.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class EpisodeFocusListener(
    private val epFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        epFocused.value = it.isFocused
    }
}
