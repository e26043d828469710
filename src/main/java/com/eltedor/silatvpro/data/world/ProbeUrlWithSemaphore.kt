package com.eltedor.silatvpro.data.world

import com.eltedor.silatvpro.model.Channel
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** URL başına sağlık durumu; eşzamanlılık semaforla sınırlanır. */
suspend fun probeUrlWithSemaphore(sem: Semaphore, c: Channel): Pair<String, WorldTvRepository.ProbeState> =
    sem.withPermit { c.url to WorldTvRepository.probeHealth(c) }
