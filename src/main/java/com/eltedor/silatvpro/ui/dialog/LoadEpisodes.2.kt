package com.eltedor.silatvpro.ui.dialog

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.ProviderResult
import com.eltedor.silatvpro.provider.SourceItem

/** Bölüm listesini sağlayıcıdan yükle. */
suspend fun loadEpisodes(
    item: SourceItem,
    hub: ProviderHub,
    episodes: MutableState<EpisodeState>,
) {
    // Both branches overwrite the state, so loading always ends, and the item title is kept in
    // Loaded and Error alike.
    episodes.value =
        when (val r = fetchSourceDetails(hub, item)) {
            is ProviderResult.Ok -> EpisodeState.Loaded(
                item.title, r.value.episodes, r.value.excludedCount)
            is ProviderResult.Failure -> EpisodeState.Error(item.title, r.message)
        }
}
