package com.eltedor.silatvpro.ui.dialog

import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository

/**
 * Suspends while the repository toggles, then reads the flag back from the repository instead of
 * setting it directly.
 */
internal suspend fun toggleFavorite(channel: Channel, isFav: MutableState<Boolean>) {
    val added = FavoritesRepository.toggle(channel)
    if (added) isFav.value = FavoritesRepository.isFavorite(channel)
}
