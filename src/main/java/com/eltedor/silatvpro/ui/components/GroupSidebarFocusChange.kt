/*
 * Focus-change callback that copies FocusState.isFocused into a shared MutableState, overwriting
 * it on every focus event.
 */
package com.eltedor.silatvpro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class GroupSidebarFocusChange(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        focused.value = it.isFocused
    }
}
