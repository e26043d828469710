package com.eltedor.silatvpro.ui.dialog

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.provider.ManagedSource
import com.eltedor.silatvpro.provider.ReachabilityProbe
import com.eltedor.silatvpro.provider.SourceRegistry
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tek kaynak için sağlık denetimi başlatır ve bitince sonucu kaydedip listeyi
 * yeniler. Ağ isteği IO'da, istek dışı her şey çağıranın (ana iplik) coroutine'inde.
 */
internal suspend fun checkSourceReachability(
    registry: SourceRegistry,
    source: ManagedSource,
    checking: MutableState<Set<String>>,
    version: MutableIntState,
) {
    // Erişilebilirlik denetimi uygulamanın ağ geçidi üzerinden yapılır.
    val report = withContext(Dispatchers.IO) {
        // The timestamp is taken when the probe starts, not when it finishes.
        ReachabilityProbe.check(
            SourceRegistryHolder.fetcher,
            source.url,
            System.currentTimeMillis(),
        )
    }
    // The result is stored before the id leaves checking and the version changes, so the refreshed
    // list already shows it.
    registry.recordCheck(source.id, report)
    checking.value -= source.id
    // Bumping the counter is what makes readers of version reload the list.
    version.intValue++
}
