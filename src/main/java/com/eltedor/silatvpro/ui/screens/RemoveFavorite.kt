package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.data.world.WorldTvFavoritesStore
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository

// Removes the channel from the favorites and, if it is also a world TV favorite, from there too.
internal suspend fun removeFavorite(item: Channel) {
    FavoritesRepository.remove(item)
    // The check means toggle runs only for channels already stored as world TV favorites.
    if (WorldTvFavoritesStore.isFavorite(item)) WorldTvFavoritesStore.toggle(item)
}
