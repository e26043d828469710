/*
 * Gives the key of the series at a given list index.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Series

class SeriesItemsKeyed(private val key: (Series) -> Any, private val items: List<Series>) : (Int) -> Any? {
    operator override fun invoke(index: Int): Any = key(items[index])
}
