/*
 * Maps a grid index to the content type computed for the item stored at that index.
 */
package com.eltedor.silatvpro.ui.screens

private class SeriesGridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
