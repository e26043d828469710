package com.eltedor.silatvpro.ui.screens

/**
 * A null key leaves each episode's identity to its position in the list.
 */
private object EpisodeItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
