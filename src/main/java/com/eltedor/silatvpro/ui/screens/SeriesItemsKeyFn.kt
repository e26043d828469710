/*
 * Maps a list index to a key by applying key to the season at items[i].
 */
package com.eltedor.silatvpro.ui.screens

class SeriesItemsKeyFn(
    private val key: (Int) -> Any,
    private val items: List<Int>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key.invoke(items[i])
    }
}
