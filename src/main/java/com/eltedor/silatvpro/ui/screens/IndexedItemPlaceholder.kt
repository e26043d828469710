package com.eltedor.silatvpro.ui.screens

// İndeksli liste öğesinin içerik türü; her zaman null.
public class IndexedItemPlaceholder(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        // This read still throws for an out-of-range index before null is returned.
        items[i]
        return null
    }
}
