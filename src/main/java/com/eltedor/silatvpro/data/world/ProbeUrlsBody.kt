/*
 * Probes each candidate channel's URL concurrently on the IO dispatcher, six at a time, and
 * collects the results into a map keyed by URL.
 */
package com.eltedor.silatvpro.data.world

import com.eltedor.silatvpro.model.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Aday kanalların URL'lerini eşzamanlı probe et; URL → ProbeState eşlemesi döner.
 */
internal suspend fun CoroutineScope.probeUrlsBody(
    candidates: List<Channel>,
): Map<String, WorldTvRepository.ProbeState> {
    // En fazla 6 eşzamanlı probe.
    val sem = Semaphore(6)
    // Duplicate URLs collapse in toMap, which keeps the last candidate's result.
    return candidates.map { ch ->
        async(Dispatchers.IO) {
            sem.acquire()
            // The finally frees the slot even when probe throws.
            try { ch.url to WorldTvRepository.probe(ch.url) }
            finally { sem.release() }
        }
    }.awaitAll().toMap()
}
