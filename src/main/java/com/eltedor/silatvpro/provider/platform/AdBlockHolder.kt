/*
 * Lazily builds one shared AdBlockEngine per process, first from the built-in list, then starts a
 * daemon thread that loads the full lists and only afterwards starts filter-list loading. Before
 * the engine is built, the persisted diagnostics switch is restored once from SharedPreferences.
 * setDiagnostics writes the switch's end time so the next startup can reapply it. The engine
 * receives a supplier of protected-site domains, taken from the source catalog and the registered
 * sources and reused for 5 seconds.
 */
package com.eltedor.silatvpro.provider.platform

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.eltedor.silatvpro.provider.AdBlockDomains
import com.eltedor.silatvpro.provider.AdBlockEngine
import com.eltedor.silatvpro.provider.AdDiagnostics
import com.eltedor.silatvpro.provider.SourceCatalog

/**
 * AdBlock motorunu süreç boyunca TEK KEZ kurar.
 *
 * Açılışta motor gömülü listeyle kurulur; listeler ve filtre listeleri ardından
 * arka plan iş parçacığında yüklenir.
 */
object AdBlockHolder {
    /**
     * Volatile so the unlocked first read in get sees a fully published engine; it stays null
     * until the first get.
     */
    @Volatile private var engine: AdBlockEngine? = null
    private const val PERF_TAG = "SilaPerf"

    // Korunan-site listesini her istekte yeniden taramamak için kısa süreli önbellek.
    private const val PROTECTED_CACHE_MS = 5_000L

    /**
     * Holds the elapsedRealtime build time and the domain set together, replaced as one Pair so a
     * reader never mixes a new time with an old set.
     */
    @Volatile private var protCache: Pair<Long, Set<String>>? = null

    /**
     * Double-checked locking: the outer check skips the lock once the engine exists, and the inner
     * check stops two racing threads from each building an engine.
     */
    fun get(context: Context): AdBlockEngine = engine ?: synchronized(this) {
        engine ?: run {
            val t0 = SystemClock.elapsedRealtime()
            restoreDiagnostics(context)
            // A lambda is passed rather than a fixed set, so each time the engine asks for
            // protected sites it goes through the 5-second cache and sees newly added sources.
            AdBlockEngine(
                PrefsAdBlockStore(context),
                { protectedSitesCached(context) },
            ).also { created ->
                engine = created
                Log.i(PERF_TAG, "reklam motoru hazir (gomulu liste): ${SystemClock.elapsedRealtime() - t0} ms, liste=${created.listSize} alan adi, is parcacigi=${Thread.currentThread().name}")
                // Tam liste arka planda yüklenir; çağıranı bekletmez.
                loadListsInBackground(created, context.applicationContext)
            }
        }
    }

    private fun loadListsInBackground(engine: AdBlockEngine, app: Context) {
        // If the thread cannot be created or started, only a warning is logged and the engine
        // keeps working on the built-in list.
        runCatching {
            Thread({
                // Wrapped on its own so that a failure to lower the priority does not stop the
                // list load.
                runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) }
                val tt = SystemClock.elapsedRealtime()
                // loadLists blocks this thread. Filter-list loading starts only afterwards,
                // whether or not listLoadError is set.
                engine.loadLists()
                engine.listLoadError?.let {
                    Log.w(PERF_TAG, "reklam listesi yuklenemedi ($it); gomulu liste ile devam ediliyor")
                } ?: Log.i(PERF_TAG, "reklam listeleri arka planda yuklendi: ${SystemClock.elapsedRealtime() - tt} ms, liste=${engine.listSize} alan adi, is parcacigi=${Thread.currentThread().name}")
                // Ardından filtre listelerinin yüklenmesini başlat.
                FilterListHolder.startInBackground(app, engine)
            }, "SilaAdListLoad").apply { isDaemon = true }.start()
        }.onFailure { t ->
            Log.w(PERF_TAG, "reklam listesi yukleme is parcacigi baslatilamadi (${t.javaClass.simpleName}); gomulu liste ile devam ediliyor")
        }
    }

    /**
     * Kalıcı tanı anahtarı (SharedPreferences).
     * Anahtar değeri: 0 → kapalı; pozitif → o zamana kadar açık.
     */
    private const val PREFS = "silatv_adblock"
    /**
     * Stores the wall-clock millisecond value returned by AdDiagnostics.enable, or 0 when off.
     */
    private const val DIAG_KEY = "diag_until_v1"

    @Volatile private var diagRestored = false

    /** Bir kez: kalıcı tanı anahtarını diskten okuyup uygular. */
    fun restoreDiagnostics(context: Context) {
        // The flag is set before the read, so later calls return at once even if this read fails.
        if (diagRestored) return
        diagRestored = true
        AdDiagnostics.debugBuild = false
        try {
            val until = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(DIAG_KEY, 0L)
            // Uses wall-clock time because the stored value must survive reboots, and
            // elapsedRealtime restarts at boot.
            AdDiagnostics.restore(until, System.currentTimeMillis())
        } catch (_: Exception) {
            // Okunamazsa anahtar KAPALI say (asla açık kalma).
            AdDiagnostics.disable()
        }
    }

    /**
     * Ayarlar anahtarı: günlüğü aç/kapa ve bitiş zamanını diske yaz (açılışta hatırlansın).
     */
    fun setDiagnostics(context: Context, on: Boolean) {
        // Turning the switch off stores 0, which restoreDiagnostics reads as off at the next
        // start.
        val until = if (on) AdDiagnostics.enable(System.currentTimeMillis()) else {
            AdDiagnostics.disable()
            0L
        }
        // Write errors are ignored. The in-memory switch has already changed, so it works for this
        // run but may not be remembered.
        try {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(DIAG_KEY, until)
                .apply()
        } catch (_: Exception) {
        }
        Log.i(AdDiagnostics.TAG, if (on) "tani gunlugu acildi (24 saat; yalniz alan adi)" else "tani gunlugu kapatildi")
    }

    private fun protectedSitesCached(context: Context): Set<String> {
        val now = SystemClock.elapsedRealtime(); val c = protCache
        // Example: a set built at 10 000 ms is reused through 14 999 ms and rebuilt at 15 000.
        // Concurrent misses may each rebuild it, and the last write wins.
        if (c != null && now >= c.first && now - c.first < PROTECTED_CACHE_MS) return c.second
        return protectedSites(context).also { protCache = now to it }
    }

    /** Katalog ve kayıtlı kaynaklardaki (korunan) sitelerin alan adları. */
    private fun protectedSites(context: Context): Set<String> {
        val out = HashSet<String>()
        for (s in SourceCatalog.getEntries()) {
            // Domains for which registrableDomain returns null are skipped.
            AdBlockDomains.registrableDomain(AdBlockDomains.hostOfUrl(s.url))?.let { out.add(it) }
        }
        // Registry errors are swallowed, so catalog domains are still returned.
        try {
            SourceRegistryHolder.registry(context).list().forEach { s ->
                AdBlockDomains.registrableDomain(AdBlockDomains.hostOfUrl(s.url))?.let { out.add(it) }
            }
        } catch (_: Exception) {
        }
        return out
    }
}
