package com.eltedor.silatvpro.data.world

import java.io.File

/**
 * Ülke listesi: önce taze dosya önbelleği → yoksa API → yoksa (API başarısız)
 * bayat önbellek.
 */
  suspend fun loadCountries(cacheDir: File): List<WorldCountry> {
    // Only a non-expired cache counts here; an expired one is kept for when the API also fails.
    val fresh = WorldTvCache.loadCountries(cacheDir, allowStale = false)
    if (fresh.isNotEmpty()) return WorldTvRepository.order(fresh)
    // Any thrown error becomes null, so the stale-cache fallback still runs.
    val remote = runCatching { WorldTvRepository.fetchCountriesFromApi() }.getOrNull()
    if (!remote.isNullOrEmpty()) {
      WorldTvCache.saveCountries(cacheDir, remote)
      return WorldTvRepository.order(remote)
    }
    val stale = WorldTvCache.loadCountries(cacheDir, allowStale = true)
    return WorldTvRepository.order(stale)
  }
