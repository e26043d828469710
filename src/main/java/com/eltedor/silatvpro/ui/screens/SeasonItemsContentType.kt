/*
 * Maps an index to the content type of that season number, throwing if out of range.
 */
package com.eltedor.silatvpro.ui.screens

private class SeasonItemsContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
