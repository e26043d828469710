package com.eltedor.silatvpro.provider.platform

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.eltedor.silatvpro.provider.AdBlockEngine
import com.eltedor.silatvpro.provider.filter.FilterListManager
import com.eltedor.silatvpro.provider.filter.FilterListUpdate
import com.eltedor.silatvpro.provider.filter.RequestFilter
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Filtre listelerinin uygulama-geneli tek [FilterListManager]'ı: derlenen ağ ve
 * kozmetik filtresini [AdBlockEngine]'e bağlar. Ağır işler (indirme, derleme) tek,
 * düşük öncelikli bir arka plan iş parçacığında koşar.
 */
object FilterListHolder {

    private const val PERF_TAG = "SilaPerf"

    /** Açılışta derlemeye başlamadan önce beklenen süre. */
    private const val START_DELAY_MS = 5_000L

    /**
     * Read without the lock on the fast path and written only inside synchronized(this), so every
     * thread sees the single manager once it is set.
     */
    @Volatile
    private var manager: FilterListManager? = null

    @Volatile
    private var started = false

    /**
     * TEK, düşük öncelikli daemon iş parçacığı. İndirme ve engine/kozmetik derlemesi
     * yalnız burada koşar.
     */
    private val executor by lazy {
        // One thread means downloads and rebuilds never overlap; each task runs to completion
        // before the next one starts.
        Executors.newSingleThreadExecutor { r ->
            Thread(
                {
                    // If the priority change fails, the task still runs at the default priority.
                    runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) }
                    r.run()
                },
                "SilaFiltreListeleri",
            ).apply { isDaemon = true }
        }
    }

    fun manager(context: Context): FilterListManager {
        manager?.let { return it }
        return synchronized(this) {
            manager ?: FilterListManager(FileFilterListStore(context)).also { manager = it }
        }
    }

    /**
     * Yalnız ilk çağrıda çalışır: kısa gecikmeden sonra arka planda motoru diskteki
     * listelerden derler ve etkinleştirir.
     */
    fun startInBackground(context: Context, adBlock: AdBlockEngine) {
        // Checked again under the lock so that two racing first calls schedule only one startup
        // build.
        if (started) return
        val appContext = context.applicationContext
        synchronized(this) {
            if (started) return
            started = true
        }
        /*
         * Executor görevi kabul etmezse liste işi yapılmaz; yalnız hosts katmanı
         * çalışmaya devam eder.
         */
        try {
            executor.execute {
                try {
                    // An interrupt only cuts the delay short; the build still runs.
                    Thread.sleep(START_DELAY_MS)
                } catch (_: InterruptedException) {
                }
                rebuildNow(appContext, adBlock, "acilis")
            }
        } catch (t: Throwable) {
            Log.w(
                PERF_TAG,
                "filtre listeleri baslatilamadi (${t.javaClass.simpleName}); yalniz hosts katmani",
            )
        }
    }

    /**
     * Motoru arka planda YENİDEN derler; ağ indirmesi yapmaz.
     */
    fun rebuildInBackground(context: Context, adBlock: AdBlockEngine) {
        val appContext = context.applicationContext
        try {
            // This does not wait for the build: it may finish after the method returns.
            executor.execute { rebuildNow(appContext, adBlock, "ayar") }
        } catch (_: Throwable) {
            // reddedildiyse yeniden derleme yapılmaz.
        }
    }

    /**
     * Verilen listeleri arka plan iş parçacığında indirir; en az biri güncellendiyse
     * motoru yeniden derler. Sonuç gelene dek çağıranı bekletir.
     */
    fun downloadAndRebuild(
        context: Context,
        adBlock: AdBlockEngine,
        ids: List<String>,
    ): List<FilterListUpdate> {
        val appContext = context.applicationContext
        // Must not be called from the executor thread itself: this task would queue behind the
        // caller, and future.get() would wait forever.
        val future = executor.submit(Callable {
            val m = manager(appContext)
            // Uses the same HTTP client as the source providers.
            val results = ids.map { m.download(SourceRegistryHolder.fetcher, it) }
            // Yalnız en az bir liste güncellendiyse yeniden derle.
            val anyUpdated = results.any { it is FilterListUpdate.Updated }
            // The rebuild runs inside the same task, so the caller receives the results only after
            // the new engine is installed.
            if (anyUpdated) rebuildNow(appContext, adBlock, "indirme")
            results
        })
        // Blocks until the task ends; an exception from download or the rebuild comes back wrapped
        // in ExecutionException.
        return future.get()
    }

    /**
     * Motoru diskten derler, etkinleştirir, süresini ÖLÇER ve özetini loglar.
     */
    private fun rebuildNow(app: Context, adBlock: AdBlockEngine, reason: String) {
        val m = manager(app)
        // elapsedRealtime is monotonic, so a wall-clock change cannot skew the measured time.
        val t0 = SystemClock.elapsedRealtime()
        val engine = m.build()
        // When build() returns null, null is passed for both the request filter and the
        // page-exception callback.
        adBlock.setRequestFilter(engine?.let { RequestFilter.of(it) })
        adBlock.setCosmeticFilter(
            m.cosmetic,
            engine?.let { e -> { u: String -> e.pageExceptionFlags(u) } },
        )
        val rules = m.statuses.filter { it.enabled && it.installed }.sumOf { it.networkRules }
        val ms = SystemClock.elapsedRealtime() - t0
        val fromCache = m.lastBuildFromCache
        val names = m.statuses.filter { it.enabled && it.installed }
            .joinToString(",") { it.source.id }
        val cosmeticSites = m.cosmetic?.siteRuleCount ?: 0
        val cosmeticRejected = m.cosmetic?.rejectedCount ?: 0
        val err = m.lastError
        Log.i(
            PERF_TAG,
            "filtre listeleri ($reason): ${ms} ms, kural=$rules, onbellek=$fromCache, " +
                "liste=$names, kozmetik site kurali=$cosmeticSites reddedilen=$cosmeticRejected, " +
                "hata=${err ?: "yok"}, is parcacigi=${Thread.currentThread().name}",
        )
    }
}
