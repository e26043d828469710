/*
 * Checks stream health for the episodes of the selected series season and writes the hidden set to
 * shared state. The cached known-hidden set is shown first, then overwritten by a fresh probe; if
 * probing throws, that cached set stays.
 */
package com.eltedor.silatvpro

import android.content.Context

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.data.MediaHealthProbe
import com.eltedor.silatvpro.data.MediaHealthStore
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series

/**
 * Seçili dizi sezonundaki bölümlerin sağlığını arka planda yeniler ve
 * sonucu [healthHidden] içine yazar.
 */
internal suspend fun refreshSeriesHealth(
    healthSection: MediaHealthStore.Section?,
    context: Context,
    selectedSeries: MutableState<Series?>,
    seriesSeason: MutableState<Int?>,
    healthHidden: MutableState<Set<String>>,
) {
    if (healthSection != MediaHealthStore.Section.SERIES) return
    val series = selectedSeries.value ?: return
    // Returns early, leaving state untouched, when no series or season is selected.
    val season = seriesSeason.value ?: return
    val episodes = series.seasons[season] ?: emptyList<Channel>()
    if (episodes.isEmpty()) return
    val cacheDir = context.cacheDir
    val section = MediaHealthStore.Section.SERIES
    healthHidden.value = runCatching {
        MediaHealthProbe.knownHidden(cacheDir, section)
    }.getOrElse { emptySet() }
    val fresh = runCatching {
        // Cooldown is 12 × 60 × 60 × 1000 = 43,200,000 ms, the same as the non-live channel
        // cooldown.
        MediaHealthProbe.refresh(
            cacheDir,
            section,
            episodes,
            50,
            12L * 60 * 60 * 1000,
        )
    }.getOrElse { healthHidden.value }
    healthHidden.value = fresh
}
