/*
 * An index-based content type for season lists. invoke(i) applies contentType to items[i] and
 * throws if i is out of range.
 */
package com.eltedor.silatvpro.ui.screens

class SeriesItemsContentTypeFn(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items[i])
    }
}
