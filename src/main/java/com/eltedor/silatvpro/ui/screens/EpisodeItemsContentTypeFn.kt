/*
 * Turns a per-item content-type function into an index-based one. invoke(i) applies contentType to
 * items[i], so an index outside items throws.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

class EpisodeItemsContentTypeFn(
    private val contentType: (Pair<String, Channel>) -> Any?,
    private val items: List<Pair<String, Channel>>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items[i])
    }
}
