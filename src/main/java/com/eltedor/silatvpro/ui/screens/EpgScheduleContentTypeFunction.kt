/*
 * Maps a list index to a content type by applying the given function to the pair at that index.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.EpgProgram

import kotlin.Pair

private class EpgScheduleContentTypeFunction(private val contentType: (Pair<String, EpgProgram>) -> Any?, private val items: List<Pair<String, EpgProgram>>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
