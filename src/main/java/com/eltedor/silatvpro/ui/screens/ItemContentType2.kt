/*
 * Looks up the element of items at an index and returns the content type that contentType gives
 * for it.
 */
package com.eltedor.silatvpro.ui.screens

class ItemContentType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
