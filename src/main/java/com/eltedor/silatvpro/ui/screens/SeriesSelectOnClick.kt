/*
 * A click handler that passes its bound series to onSelect.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Series

private class SeriesSelectOnClick(private val onSelect: (Series) -> Unit, private val s: Series) : () -> Unit {
    override fun invoke() { onSelect(s) }
}
