package com.eltedor.silatvpro.data.world

import android.util.Log
import com.eltedor.silatvpro.model.Channel
import java.io.File

/**
 * Ülke kanalları sırası:
 * taze önbellek → ana M3U → CDN aynası → Free-TV streaming → bayat önbellek.
 */
suspend fun loadCountryChannels(
  country: WorldCountry,
  cacheDir: File,
): List<Channel> {
  val code = country.code
  WorldTvCache.loadChannels(cacheDir, code, allowStale = false)
    .takeIf { it.isNotEmpty() }
    ?.let { return WorldTvRepository.applyFilters(code, it, inlineFirst = true) }

  // A throw or null from any source becomes an empty list, so an empty result moves on to the next
  // source.
  var parsed =
    runCatching { WorldTvRepository.parseM3uFromUrl(WorldTvRepository.primaryM3u(code)) }.getOrNull()
      ?: emptyList()
  if (parsed.isEmpty()) {
    Log.w("WorldTV", "ana kaynak boş/hata ($code) → CDN aynası deneniyor")
    parsed =
      runCatching { WorldTvRepository.parseM3uFromUrl(WorldTvRepository.mirrorM3u(code)) }.getOrNull()
        ?: emptyList()
  }
  if (parsed.isEmpty()) {
    Log.w("WorldTV", "ayna da boş/hata ($code) → Free-TV (son çare, streaming filtre)")
    parsed = runCatching { WorldTvRepository.parseFreeTvStreaming(country) }.getOrNull() ?: emptyList()
  }

  // The stale cache is sanitized but not filtered, and it is not saved again.
  if (parsed.isEmpty()) {
    val stale = WorldTvCache.loadChannels(cacheDir, code, allowStale = true)
    return WorldTvRepository.sanitizeChannels(stale)
  }

  val sanitized = WorldTvRepository.sanitizeChannels(parsed)
  // The cache stores the sanitized list before filtering, so filters are applied again on every
  // cache hit.
  WorldTvCache.saveChannels(cacheDir, code, sanitized)
  return WorldTvRepository.applyFilters(code, sanitized, inlineFirst = true)
}
