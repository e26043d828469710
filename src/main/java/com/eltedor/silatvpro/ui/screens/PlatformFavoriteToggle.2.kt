package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.data.PlatformFavoritesStore
import com.eltedor.silatvpro.engine.PlatformEngine

/**
 * Click handler that flips the favorite flag stored under this platform's id.
 */
internal class PlatformFavoriteToggle(private val candidate: PlatformEngine.Platform) : () -> Unit {
    override fun invoke() { PlatformFavoritesStore.toggle(candidate.id) }
}
