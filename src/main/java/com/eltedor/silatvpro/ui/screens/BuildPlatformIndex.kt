package com.eltedor.silatvpro.ui.screens

// Kanal listesinden platform indeksini ve platform basina kanal sayilarini hesaplar.
internal suspend fun buildPlatformIndex(channels: List<com.eltedor.silatvpro.model.Channel>): Pair<com.eltedor.silatvpro.engine.PlatformEngine.MatchIndex, Map<String, Int>> {
    val index =
        com.eltedor.silatvpro.engine.PlatformEngine
            .buildIndex(channels)
    // Counts are computed from the finished index, so this must run after buildIndex.
    val counts =
        com.eltedor.silatvpro.engine.PlatformEngine
            .counts(index)
    return index to counts
}
