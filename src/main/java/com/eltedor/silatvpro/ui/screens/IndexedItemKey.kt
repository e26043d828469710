package com.eltedor.silatvpro.ui.screens

// İndeksli liste öğesi için anahtarı, indeks ve öğeyle üretir.
public class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The key function gets both the index and the element; an out-of-range i throws.
     */
    override fun invoke(i: Int): Any? = key(i, items[i])
}
