/*
 * A suspending helper that passes one episode Channel straight to FavoritesRepository.toggle.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository

internal suspend fun toggleEpisodeFavorite(channel: Channel) {
    FavoritesRepository.toggle(channel)
}
