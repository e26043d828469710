/*
 * Adapts an index-and-entry key function to an index-only lookup.
 */
package com.eltedor.silatvpro.ui.screens

private class FolderItemKey(
    private val items: List<LmEntry>,
    private val key: (index: Int, item: LmEntry) -> Any,
) : (Int) -> Any {
    /**
     * Index must lie within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
