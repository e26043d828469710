package com.eltedor.silatvpro.data.world

import org.json.JSONObject

/** index.json online_channels önbelleği 6 saat. */
suspend fun loadWorldChannelCount(): Int? {
    WorldTvRepository.worldCountCache?.let { (n, at) ->
      if (System.currentTimeMillis() - at < 6 * 60 * 60_000L) return n
    }
    val n =
      try {
          val body =
            WorldTvRepository.httpText("https://channels.example/iptv/api/v1/index.json", maxChars = 256 * 1024)
              ?: return WorldTvRepository.worldCountCache?.first
          // A missing, zero or negative count becomes null and never replaces the cached value.
          JSONObject(body).optJSONObject("counts")?.optInt("online_channels", -1)?.takeIf { it > 0 }
        } catch (e: Exception) {
          null
        }
    if (n != null) WorldTvRepository.worldCountCache = n to System.currentTimeMillis()
    return n ?: WorldTvRepository.worldCountCache?.first
  }
