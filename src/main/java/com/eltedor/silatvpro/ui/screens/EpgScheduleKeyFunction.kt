/*
 * Maps a list index to a lazy list key by applying the key function to the pair at that index. An
 * index out of range throws.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.EpgProgram

import kotlin.Pair

// Verilen dizindeki öğenin anahtarını döndürür.
private class EpgScheduleKeyFunction(private val key: (Pair<String, EpgProgram>) -> Any, private val items: List<Pair<String, EpgProgram>>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
