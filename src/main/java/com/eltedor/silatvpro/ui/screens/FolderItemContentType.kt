package com.eltedor.silatvpro.ui.screens

/** Folder items have no content type. */
private class FolderItemContentType(private val items: List<LmEntry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw here too, as it does for keys.
        items[index]
        return null
    }
}
