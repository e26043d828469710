package com.eltedor.silatvpro.data.world

import com.eltedor.silatvpro.model.Channel

/** Aynı tvg-id / aynı adlı yedek kaynaklarda ilk erişilebilir streami seç (en çok 2 deneme). */
suspend fun pickStream(selected: Channel, all: List<Channel>): Channel {
    val key = selected.tvgId.takeIf { it.isNotBlank() }
    val candidates =
      buildList {
          add(selected)
          // `selected` is added first and `distinctBy` keeps first occurrences, so it is probed
          // first.
          if (key != null) addAll(all.filter { it.tvgId == key })
          else addAll(all.filter { it.name == selected.name })
        }
        .distinctBy { it.url }
    if (candidates.size <= 1) return selected
    for (c in candidates.take(2)) {
      if (WorldTvRepository.isReachable(c.url)) return c
    }
    // If neither probe succeeds, this is `selected`.
    return candidates.first()
  }
