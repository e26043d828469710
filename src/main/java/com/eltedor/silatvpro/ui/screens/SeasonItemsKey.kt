/*
 * Maps an index to the key of that season number, throwing if out of range.
 */
package com.eltedor.silatvpro.ui.screens

private class SeasonItemsKey(
    private val key: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
