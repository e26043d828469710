package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.eltedor.silatvpro.data.world.WorldCountry

@Composable
private fun LazyGridItemScope.CountryGridItem(
    index: Int,
    items: List<WorldCountry>,
    focusCode: String,
    restoreFocus: FocusRequester,
    onSelect: (WorldCountry) -> Unit,
) {
    val c = items[index]
    // Matching by code rather than index lets focus restore to the same country after the list
    // order changes.
    val isFocused = c.code == focusCode
    // Only the previously focused country gets the requester so focus can be restored to it.
    val requester = if (isFocused) restoreFocus else null
    // Remembered so the click lambda stays the same across recompositions until onSelect or the
    // country changes.
    val onClick = remember(onSelect, c) { { onSelect(c) } }
    CountryCard(
        c,
        requester,
        onClick,
    )
}
