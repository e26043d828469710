package com.eltedor.silatvpro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

// Mirrors the focus state of a sidebar group row into its `focused` holder.
internal class GroupSidebarFocusListener(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    /**
     * isFocused, not hasFocus: focus on a child alone leaves the row unfocused.
     */
    override fun invoke(state: FocusState) {
        focused.value = state.isFocused
    }
}
