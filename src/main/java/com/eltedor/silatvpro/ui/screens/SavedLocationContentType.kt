package com.eltedor.silatvpro.ui.screens

import android.net.Uri

/** Saved locations have no content type. */
private class SavedLocationContentType(private val items: List<Uri>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw here too, as it does for keys.
        items[index]
        return null
    }
}
