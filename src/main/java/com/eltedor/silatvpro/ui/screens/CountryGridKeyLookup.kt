/*
 * Turns a per-item key function into an index-based one; an index outside items throws.
 */
package com.eltedor.silatvpro.ui.screens

private class CountryGridKeyLookup<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
