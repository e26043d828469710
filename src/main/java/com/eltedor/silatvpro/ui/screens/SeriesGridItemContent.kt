/*
 * Draws one series cell of a lazy grid by casting the item at the index to Series. The horizontal
 * flag picks the wide or the regular poster card. Each card gets the name, the poster URL and two
 * null arguments, and a click reports the series to onSelect.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.ui.components.PosterCard
import com.eltedor.silatvpro.ui.components.PosterCardWide

private class SeriesGridItemContent(
    private val items: List<Any?>,
    private val horizontal: Boolean,
    private val onSelect: (Series) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Any item that is not a Series throws a ClassCastException here.
        val series = items[index] as Series
        if (horizontal) {
            PosterCardWide(
                series.name,
                series.posterUrl,
                null,
                null,
                onClick = { onSelect(series) }
            )
        } else {
            PosterCard(
                series.name,
                series.posterUrl,
                null,
                null,
                onClick = { onSelect(series) }
            )
        }
    }
}
