/*
 * A click action bound to one platform. Each call reads that platform's id and passes it to
 * PlatformFavoritesStore.toggle.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.data.PlatformFavoritesStore
import com.eltedor.silatvpro.engine.PlatformEngine

internal class PlatformFavoriteToggle(
    private val candidate: PlatformEngine.Platform
) : () -> Unit {
    override fun invoke() {
        PlatformFavoritesStore.toggle(candidate.id)
    }
}
