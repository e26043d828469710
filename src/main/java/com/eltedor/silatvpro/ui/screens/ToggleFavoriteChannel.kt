/*
 * Suspending wrapper that hands the channel straight to the favorites repository's toggle call.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository

internal suspend fun toggleFavoriteChannel(channel: Channel) {
    FavoritesRepository.toggle(channel)
}
