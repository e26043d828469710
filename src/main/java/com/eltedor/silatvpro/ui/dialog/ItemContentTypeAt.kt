/*
 * Turns a per-item content-type lambda into a per-index lookup over items.
 */
package com.eltedor.silatvpro.ui.dialog

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
