package com.eltedor.silatvpro.ui.components

// Maps a LazyColumn index to the key of the item at that index.
internal class GroupSidebarItemKey(
    private val key: (String?) -> Any,
    private val items: List<String?>
) : (Int) -> Any {
    /**
     * index must lie within items, and key must accept null entries.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
