package com.eltedor.silatvpro

import com.eltedor.silatvpro.data.EpgRepository

/** URL'den EPG yükle; sonuç boşsa önbellekteki EPG'yi kullan. */
private suspend fun MainViewModel.loadEpgAuto(url: String) {
    val list = EpgRepository.load(url)
    if (list.isNotEmpty()) {
        epgPrograms = list
        val cacheDir = appContext.cacheDir
        EpgRepository.cacheSave(cacheDir, list)
    } else {
        val cacheDir = appContext.cacheDir
        // 24 * 3,600,000 ms = 86,400,000 ms, so the cached EPG is limited to one day.
        val cached = EpgRepository.cacheLoad(cacheDir, 24 * 3_600_000L)
        if (cached.isNotEmpty()) epgPrograms = cached
    }
    // The URL is stored and persisted even when the load returned nothing.
    epgUrlInput = url
    prefs.edit().putString("epg_url", url).apply()
}
