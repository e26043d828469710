/*
 * Turns a grid index into a key by passing the element of items at that index to key.
 */
package com.eltedor.silatvpro.ui.screens

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
