package com.eltedor.silatvpro.ui.components

// Maps a LazyColumn index to the content type of the item at that index.
internal class GroupSidebarItemContentType(
    private val contentType: (String?) -> Any?,
    private val items: List<String?>
) : (Int) -> Any? {
    /**
     * items must match the list the LazyColumn counts, or indexing throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
