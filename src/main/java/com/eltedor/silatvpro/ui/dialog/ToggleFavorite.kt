package com.eltedor.silatvpro.ui.dialog

import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository

/**
 * Suspends while the repository toggles. When the change was saved (an addition or a removal),
 * reads the flag back from the repository instead of setting it directly; a failed write leaves
 * the flag as it was.
 */
internal suspend fun toggleFavorite(channel: Channel, isFav: MutableState<Boolean>) {
    val saved = FavoritesRepository.toggle(channel)
    if (saved) isFav.value = FavoritesRepository.isFavorite(channel)
}
