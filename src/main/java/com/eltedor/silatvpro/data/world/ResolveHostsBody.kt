package com.eltedor.silatvpro.data.world

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Host'ları eşzamanlı ölç (Semaphore(8)). */
internal suspend fun CoroutineScope.resolveHostsBody(hosts: Set<String>): Map<String, Boolean> {
    val sem = Semaphore(8)
    // One coroutine per host, with the shared semaphore capping concurrent checks at 8.
    return hosts.map { h ->
        async(Dispatchers.IO) { resolveHostOne(sem, h) }
    }.awaitAll().toMap()
}
