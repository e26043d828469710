/*
 * Adapts a per-item content-type function into an index-based one by reading items[index] and
 * passing that item to it.
 */
package com.eltedor.silatvpro.ui.screens

private class CountryGridContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
