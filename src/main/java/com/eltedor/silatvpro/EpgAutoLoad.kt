/*
 * Loads an EPG from the given URL and publishes it to the view model, saving non-empty results to
 * the cache dir or falling back to a cached copy when the load is empty. Either way the URL
 * becomes the EPG input and is persisted under "epg_url".
 */
package com.eltedor.silatvpro

import com.eltedor.silatvpro.data.EpgRepository

private class EpgAutoLoad(
    private val url: String,
    private val viewModel: MainViewModel
) {
    suspend fun execute() {
        val fresh = EpgRepository.load(url)
        if (fresh.isNotEmpty()) {
            viewModel.epgPrograms = fresh
            EpgRepository.cacheSave(viewModel.appContext.cacheDir, fresh)
            viewModel.epgUrlInput = url
            viewModel.prefs.edit().putString("epg_url", url).apply()
        } else {
            // Nothing fresh: fall back to a cache no older than one day
            val cached = EpgRepository.cacheLoad(viewModel.appContext.cacheDir, EpgRepository.DEFAULT_CACHE_MAX_AGE_MS)
            // An empty cache leaves the previous programs untouched.
            if (cached.isNotEmpty()) viewModel.epgPrograms = cached
            viewModel.epgUrlInput = url
            viewModel.prefs.edit().putString("epg_url", url).apply()
        }
    }
}
