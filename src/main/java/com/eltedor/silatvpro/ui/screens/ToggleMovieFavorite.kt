/*
 * Toggles the Channel half of movies[idx]. An out-of-range idx throws before the repository is
 * reached.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository

internal suspend fun toggleMovieFavorite(movies: List<Pair<String, Channel>>, idx: Int) {
    FavoritesRepository.toggle(movies[idx].second)
}
