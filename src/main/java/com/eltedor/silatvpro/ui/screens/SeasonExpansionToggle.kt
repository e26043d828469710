/*
 * Switches which row and season pair is marked expanded in shared Compose state, so at most one
 * pair is held at a time.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.MutableState

internal class SeasonExpansionToggle(
    private val rowKey: String,
    private val expanded: MutableState<Pair<String, Int>?>
) : (Int) -> Unit {
    override fun invoke(season: Int) {
        val current = expanded
        val oldValue = current.value
        // The same row and season clears the state to null. For example, with rowKey "a" and state
        // ("a",1), invoke(1) gives null and invoke(2) gives ("a",2).
        val nextValue = if (oldValue?.first == rowKey && oldValue.second == season) {
            null
        } else {
            rowKey to season
        }
        current.value = nextValue
    }
}
