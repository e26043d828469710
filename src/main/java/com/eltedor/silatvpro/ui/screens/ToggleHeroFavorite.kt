/*
 * Passes the hero's channel to FavoritesRepository.toggle; the rest of the hero is not used.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.repository.FavoritesRepository

internal suspend fun toggleHeroFavorite(hero: HomeHero) {
    FavoritesRepository.toggle(hero.channel)
}
