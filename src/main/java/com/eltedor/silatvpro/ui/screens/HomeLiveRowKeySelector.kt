/*
 * Builds a row key from an index by applying key to items[index].
 */
package com.eltedor.silatvpro.ui.screens

internal class HomeLiveRowKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
