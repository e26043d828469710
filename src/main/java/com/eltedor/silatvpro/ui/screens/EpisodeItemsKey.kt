/*
 * Turns a per-episode key function into an index lookup, throwing on out-of-range indexes.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

private class EpisodeItemsKey(
    private val key: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
