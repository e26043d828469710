/*
 * Fetches a source's details from the provider hub and writes either the episode list with its
 * excluded count or the error message into shared Compose state, labelled with a title. Both
 * overloads map Ok to Loaded and Failure to Error.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.provider.OnlineResult
import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.ProviderResult
import com.eltedor.silatvpro.provider.SourceItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadEpisodes(title: String, hub: ProviderHub, res: OnlineResult,
    episodes: MutableState<EpisodeState?>) {
    // hub.details runs on the IO dispatcher, and the state write below happens after resuming in
    // the caller's context.
    val out = withContext(Dispatchers.IO) { hub.details(res.item) }
    when (out) {
        is ProviderResult.Ok ->
            episodes.value = EpisodeState.Loaded(title, out.value.episodes, out.value.excludedCount)
        is ProviderResult.Failure ->
            episodes.value = EpisodeState.Error(title, out.message)
    }
}

/** Bölüm listesini sağlayıcıdan yükle. */
suspend fun loadEpisodes(
    item: SourceItem,
    hub: ProviderHub,
    episodes: MutableState<EpisodeState?>,
) {
    // This overload does not switch dispatcher itself, and the when expression covers both result
    // types, so each outcome assigns the state once.
    episodes.value =
        when (val r = fetchSourceDetails(hub, item)) {
            is ProviderResult.Ok -> EpisodeState.Loaded(
                item.title, r.value.episodes, r.value.excludedCount)
            is ProviderResult.Failure -> EpisodeState.Error(item.title, r.message)
        }
}
