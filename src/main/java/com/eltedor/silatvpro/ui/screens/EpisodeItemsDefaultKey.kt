/*
 * A default key that returns null for every episode pair, whatever it holds.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

object EpisodeItemsDefaultKey : (Pair<String, Channel>) -> Any? {
    override fun invoke(item: Pair<String, Channel>): Any? = null
}
