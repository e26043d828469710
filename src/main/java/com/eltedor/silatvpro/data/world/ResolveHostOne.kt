package com.eltedor.silatvpro.data.world

import kotlinx.coroutines.sync.Semaphore

/** Bir host'u semaphore altında kontrol eder. */
internal suspend fun resolveHostOne(sem: Semaphore, h: String): Pair<String, Boolean> {
    // Releasing in finally means a throwing check never leaks a permit.
    sem.acquire()
    try {
        return h to WorldTvRepository.checkHost(h)
    } finally {
        sem.release()
    }
}
