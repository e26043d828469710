/*
 * Adapts an index-and-URI key function to an index-only lookup.
 */
package com.eltedor.silatvpro.ui.screens

import android.net.Uri

private class SavedLocationKey(
    private val items: List<Uri>,
    private val key: (index: Int, item: Uri) -> Any,
) : (Int) -> Any {
    /**
     * Index must lie within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
