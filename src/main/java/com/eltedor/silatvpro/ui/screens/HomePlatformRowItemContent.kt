/*
 * Draws the platform entry at a row index as a HomePlatformCard.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomePlatformRowItemContent(
    private val items: List<HomePlatformEntry>,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Every card gets the same argument-free onClick, so the clicked entry is not passed on.
        HomePlatformCard(entry = entry, onClick = onClick)
    }
}
