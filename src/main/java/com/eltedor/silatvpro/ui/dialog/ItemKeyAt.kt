/*
 * Turns a per-item key lambda into a per-index lookup over items.
 */
package com.eltedor.silatvpro.ui.dialog

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
