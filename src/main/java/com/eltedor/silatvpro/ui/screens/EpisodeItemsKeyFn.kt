/*
 * Turns a per-item key function into an index lookup. invoke(i) applies key to items[i], so keys
 * follow list order.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

class EpisodeItemsKeyFn(
    private val key: (Pair<String, Channel>) -> Any,
    private val items: List<Pair<String, Channel>>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key.invoke(items[i])
    }
}
