package com.eltedor.silatvpro

import android.content.Context

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.data.MediaHealthProbe
import com.eltedor.silatvpro.data.MediaHealthStore
import com.eltedor.silatvpro.model.Channel

/**
 * Dizi dışındaki bölümlerin kanal sağlığını arka planda yeniler.
 * Önce bilinen gizli kanalları yükler, ardından Avustralya grubu dışındaki
 * kanalları yoklayıp sonucu [healthHidden] içine yazar.
 */
internal suspend fun refreshChannelHealth(
    healthSection: MediaHealthStore.Section?,
    context: Context,
    healthHidden: MutableState<Set<String>>,
    sectionChannels: List<Channel>,
) {
    // Series health is handled by refreshSeriesHealth, so only other non-null sections are probed
    // here.
    if (healthSection == null) return
    if (healthSection == MediaHealthStore.Section.SERIES) return
    val section = healthSection
    val cacheDir = context.cacheDir
    // Known hidden channels are published before the slower probe; if loading fails, nothing is
    // hidden.
    healthHidden.value = runCatching {
        MediaHealthProbe.knownHidden(cacheDir, section)
    }.getOrElse { emptySet() }
    // Canlı yayınlar 6 saatte, diğer bölümler 12 saatte bir yeniden yoklanır.
    val cooldownMs = if (section == MediaHealthStore.Section.LIVE) 6L * 60 * 60 * 1000 else 12L * 60 * 60 * 1000
    // Channels in the Australia group are never probed. A failed probe keeps the previously
    // published set.
    val fresh = runCatching {
        MediaHealthProbe.refresh(
            cacheDir,
            section,
            sectionChannels.filter { !isAustraliaGroup(it.group) },
            40,
            cooldownMs,
        )
    }.getOrElse { healthHidden.value }
    if (healthSection == section) {
        healthHidden.value = fresh
    }
}

/** Australian groups ("Australia ...", "AU | ...", "AU: ...") whose streams are never hidden as dead. */
internal fun isAustraliaGroup(group: String): Boolean {
    val g = group.trim().lowercase()
    return g.contains("australia") || Regex("^au(\\s*[|:\\-]|\\s|$)").containsMatchIn(g)
}
