/*
 * Gives the content type of the series at a given list index.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Series

class SeriesItemsContentType(private val contentType: (Series) -> Any?, private val items: List<Series>) : (Int) -> Any? {
    operator override fun invoke(index: Int): Any? = contentType(items[index])
}
