package com.eltedor.silatvpro.data.world

import android.util.Log
import com.eltedor.silatvpro.model.Channel
import java.io.File

/**
 * Bir ülkenin kanallarını probe edip kalıcı sağlık deposunu günceller.
 * strike∈[0,5], "ölü" = strike≥2.
 *
 *   1) Strike'ı 1 olan bir URL varsa 6 saat yerine 45 dakikada bir
 *      yeniden sondalanır.
 *   2) Probe edilen URL'lerin %80'inden fazlası TRANSPORT döndüyse
 *      cihaz/ağ çevrimdışı sayılır → strike'lar güncellenmez.
 *   3) TRANSPORT ve UNKNOWN sonuçları strike'ı değiştirmez.
 */
internal suspend fun refreshCountryHealthBody(
    cacheDir: File,
    code: String,
    channels: List<Channel>,
): Set<String> {
    val now = System.currentTimeMillis()
    val stored = WorldTvHealthStore.load(cacheDir, code)
    val hasPriorStrikes = stored.strikes.values.any { it == 1 }
    val healthTtlMs = if (hasPriorStrikes)
        45 * 60_000L  // strike'ı 1 olan URL varsa 45 dk
    else
        6 * 60 * 60_000L  // aksi halde 6 saat
    if (stored.ts > 0 && now - stored.ts < healthTtlMs)
        return deadOf(stored.strikes)

    val previousStrikes = stored.strikes
    val seen = channels.map { it.url }  // tekil değil

    val probeTargets = channels
        .filter { it.url.startsWith("http") }
        .distinctBy { it.url }
        .take(250)  // en fazla 250 URL
    // This returns without saving, so the stored timestamp stays stale.
    if (probeTargets.isEmpty()) return deadOf(previousStrikes)
    val probes = WorldTvRepository.probeUrls(probeTargets)
    val transportCount = probes.values.count { it == WorldTvRepository.ProbeState.TRANSPORT }
    // For example, with 250 targets more than 200 TRANSPORT results skip the update. Nothing is
    // saved, so the next call probes again.
    if (transportCount.toDouble() > probeTargets.size * 0.8) {
        // Neredeyse her şey TRANSPORT → cihaz/ağ çevrimdışı sayılır;
        // strike'lar güncellenmeden eski liste döner.
        Log.w("WorldTV", "worldtv health ($code): $transportCount/${probeTargets.size} transport hatası → cihaz/ağ offline, strike güncellenmedi")
        return deadOf(previousStrikes)
    }

    val next = HashMap<String, Int>(seen.size)
    // URLs that were not probed (not http, past the 250 cap) keep their previous strike. URLs
    // absent from channels are dropped from the store.
    for (u in seen.distinct()) {
        val prev = previousStrikes[u] ?: 0
        next[u] = when (probes[u]) {
            WorldTvRepository.ProbeState.HEALTHY  -> 0
            // HARD_DEAD marks a URL dead at once (0 becomes 2), while MALFORMED needs two rounds
            // (0, then 1, then 2). Both stop at 5.
            WorldTvRepository.ProbeState.HARD_DEAD -> (prev + 1).coerceAtLeast(2).coerceAtMost(5)
            WorldTvRepository.ProbeState.MALFORMED -> (prev + 1).coerceAtMost(5)
            // Belirsiz sonuçlar strike'ı değiştirmez.
            WorldTvRepository.ProbeState.UNKNOWN,
            WorldTvRepository.ProbeState.TRANSPORT -> prev
            null                    -> prev  // bu turda test edilemedi → değişmez
        }
    }
    WorldTvHealthStore.save(cacheDir, code, now, next)
    return deadOf(next)
}

private fun deadOf(strikes: Map<String, Int>): Set<String> =
    strikes.filterValues { it >= 2 }.keys
