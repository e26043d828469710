package com.eltedor.silatvpro.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import com.eltedor.silatvpro.security.SensitiveDataRedactor
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * AceStream Engine tespiti (acestream:// intent, PackageManager, yerel HTTP 6878) ve tanı raporu.
 */
object AceStreamManager {

    /**
     * Fixed names tried, in this order, by the third and fourth lookups of installedPackage; the
     * first visible entry wins. buildVerdict also uses membership in this list as its whitelist
     * test, and checkedPackageNames and FullDiag.checkedPackages return this same list.
     */
    private val KNOWN_PACKAGES = listOf(
        "org.acestream.media",
        "org.acestream.media.atv",
        "org.acestream.core",
        "org.acestream.core.atv",
        "org.acestream.engine",
        "org.acestream.node"
    )

    /** Son seçilen oynatma yolu ve sebepleri (tanı raporuna aktarılır). */
    var lastPlayStoreReason: String? = null
    /**
     * Copied as is into FullDiag.lastError; buildReport prints it only when it is not blank, and
     * passes it through the redactor again.
     */
    var lastError: String? = null
    /**
     * lastStrategy and lastStrategyReason become FullDiag.selectedStrategy and
     * selectedStrategyReason. None of these public fields is assigned in this object, so each is
     * null unless set from outside, and each FullDiag holds whatever values they have at that
     * moment.
     */
    var lastStrategy: String? = null
    var lastStrategyReason: String? = null

    /**
     * Result of detect. installed is true when a package was found or the engine answered, so it
     * can be true while foundPackage is null. via reads http-running whenever the engine answered,
     * even if a package was also found.
     */
    data class Detection(
        val installed: Boolean,
        val foundPackage: String?,
        /** Tespitin hangi yoldan yapıldığı (diagnostik). */
        val via: String,
        /** Motor (localhost:6878) şu anda çalışıyor mu? */
        val engineRunning: Boolean
    )

    fun installedPackage(context: Context): String? {
        val pm = context.packageManager
        /**
         * Shared by the first two lookups. An activity matches when its intent filter accepts this
         * VIEW action with this URI.
         */
        val aceIntent = Intent(Intent.ACTION_VIEW, Uri.parse("acestream://id"))

        // S1: acestream:// için intent filter'ı olan herhangi bir paket.
        try {
            // Flags 0 ask for every matching activity. mapNotNull drops entries without
            // activityInfo, and blank names are skipped below.
            val pkgs = pm.queryIntentActivities(aceIntent, 0)
                .mapNotNull { it.activityInfo?.packageName }
            i("S1 queryIntentActivities(acestream://) = " +
                if (pkgs.isEmpty()) "[]" else pkgs.toString())
            // Takes the first non-blank name in the order PackageManager returned the activities.
            // With several handlers installed, that order decides which package is reported.
            pkgs.firstOrNull { it.isNotBlank() }?.let {
                i("Package found: $it (via acestream:// Intent Filter)")
                return it
            }
        } catch (e: Exception) { w("S1 queryIntentActivities hata: ${e.message}") }

        // S2: resolveActivity.
        try {
            // Reached only when the first lookup threw or returned no non-blank name.
            // resolveActivity returns null when nothing handles the URI.
            val resolved = aceIntent.resolveActivity(pm)
            i("S2 resolveActivity(acestream://) = ${resolved?.flattenToShortString() ?: "null"}")
            resolved?.packageName?.takeIf { it.isNotBlank() }?.let {
                i("Package found: $it (via resolveActivity)")
                return it
            }
        } catch (e: Exception) { w("S2 resolveActivity hata: ${e.message}") }

        // S3: bilinen paket adları.
        for (pkg in KNOWN_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent or not
                // visible to this app; the catch logs BULUNAMADI and the loop tries the next name.
                // A null versionName is logged as vnull.
                val v = pm.getPackageInfo(pkg, 0).versionName
                i("Hangi paket kontrol edildi: $pkg → PackageManager sonucu: KURULU (v$v)")
                i("Package found: $pkg (via getPackageInfo)")
                // Only logs whether the package declares services; the returned name does not
                // depend on it.
                logServiceSignal(pm, pkg)
                return pkg
            } catch (e: Exception) {
                i("Hangi paket kontrol edildi: $pkg → PackageManager sonucu: BULUNAMADI/GÖRÜNMEZ (${e.javaClass.simpleName})")
            }
        }
        i("S3 getPackageInfo: bilinen paketlerin hiçbiri görünür/kurulu değil")

        // S4: launch intent.
        for (pkg in KNOWN_PACKAGES) {
            try {
                // Reached only when getPackageInfo failed for every known name. Any non-null
                // launch intent counts as a hit.
                val launch = pm.getLaunchIntentForPackage(pkg)
                i("Hangi paket kontrol edildi: $pkg → LaunchIntent sonucu: ${if (launch != null) "VAR ($launch)" else "YOK"}")
                if (launch != null) {
                    i("Launch intent: bulundu → $pkg")
                    return pkg
                }
            } catch (e: Exception) { i("Hangi paket kontrol edildi: $pkg → LaunchIntent hata: ${e.message}") }
        }
        w("S4 getLaunchIntentForPackage: launch intent yok")

        // S5: adında "acestream" geçen herhangi bir kurulu paket (kendi paketimiz hariç).
        try {
            // The app's own package name is passed so that this app never matches itself.
            val discovered = autoDiscoverPackage(pm, context.packageName)
            if (discovered != null) {
                i("S5 otomatik keşif: adında 'acestream' geçen kurulu paket → $discovered")
                i("Package found: $discovered (via auto-discovery)")
                logServiceSignal(pm, discovered)
                return discovered
            }
            i("S5 otomatik keşif: adında 'acestream' geçen kurulu paket YOK")
        } catch (e: Exception) { w("S5 otomatik keşif hata: ${e.message}") }

        return null
    }

    /**
     * Runs the whole lookup chain, with its logging, on every call; the engine HTTP check is not
     * part of this test.
     */
    fun isEngineInstalled(context: Context): Boolean = installedPackage(context) != null

    // region in-app log sink

    private const val MAX_LOGS = 240
    /**
     * SimpleDateFormat is not thread-safe; in this object it is used only inside the lock in
     * record.
     */
    private val tsFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * Log lines, oldest first. Every access synchronizes on the deque itself, both in record and
     * in recentLogs.
     */
    private val logs = ArrayDeque<String>()

    /** Zaman damgalı satırı ekler; en fazla [MAX_LOGS] satır tutulur. */
    private fun record(line: String) {
        // Adding and trimming under one lock keeps the size at or below MAX_LOGS; e.g. the 241st
        // line evicts the oldest, leaving 240.
        synchronized(logs) {
            logs.addLast("${tsFmt.format(Date())}  $line")
            while (logs.size > MAX_LOGS) logs.removeFirst()
        }
    }

    internal fun i(msg: String) {
        val s = SensitiveDataRedactor.text(msg)
        Log.i(TAG, s); record("I  $s")
    }

    internal fun w(msg: String) {
        val s = SensitiveDataRedactor.text(msg)
        Log.w(TAG, s); record("W  $s")
    }

    internal fun e(msg: String, tr: Throwable? = null) {
        // The throwable part, with its ": " separator, is appended only when tr is given, and goes
        // through SensitiveDataRedactor.throwable.
        val s = SensitiveDataRedactor.text(msg) + (tr?.let { ": " + SensitiveDataRedactor.throwable(it) } ?: "")
        Log.e(TAG, s); record("E  $s")
    }

    fun d(msg: String) {
        val s = SensitiveDataRedactor.text(msg)
        Log.d(TAG, s); record("D  $s")
    }

    /** Tanı ekranı için toplanmış adım geçmişi (eskiden yeniye). */
    fun recentLogs(): List<String> = synchronized(logs) { logs.toList() }

    // endregion

    // region otomatik paket keşfi + ortam/paket günlüklemesi

    /** Adında "acestream" geçen ilk kurulu paketi döner; kendi paketimizi atlar. */
    @SuppressLint("QueryPermissionsNeeded")
    fun autoDiscoverPackage(pm: PackageManager, selfPkg: String?): String? {
        // getInstalledPackages lists only packages visible to this app, so the result depends on
        // Android package-visibility rules. It returns the first name, in the order they are
        // listed, that contains acestream in any case and is not selfPkg. Any exception is logged
        // and gives null.
        return try {
            pm.getInstalledPackages(0)
                .mapNotNull { it.packageName }
                .firstOrNull { it.contains("acestream", ignoreCase = true) && it != selfPkg }
        } catch (e: Exception) {
            w("autoDiscoverPackage hata: ${e.message}")
            null
        }
    }

    /**
     * Görünen toplam paket sayısını ve adında "ace" geçen paketleri (sürümüyle) döner.
     * Hata durumunda -1 ve boş liste.
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun enumeratePackages(pm: PackageManager): Pair<Int, List<String>> {
        return try {
            // The first value is the raw count of visible packages, not of the matches. The ace
            // test is a plain substring match in any case, so e.g. com.example.space is listed
            // too. On failure it returns -1 with an empty list.
            val installed = pm.getInstalledPackages(0)
            val all = installed.mapNotNull { it.packageName }
            val aceVisible = all.filter { it.contains("ace", ignoreCase = true) }
                .distinct()
                .sorted()
                .map { pkg ->
                    val v = try { pm.getPackageInfo(pkg, 0).versionName } catch (e: Exception) { null }
                    if (v != null) "$pkg (v$v)" else pkg
                }
            installed.size to aceVisible
        } catch (e: Exception) {
            w("enumeratePackages hata: ${e.message}")
            -1 to emptyList()
        }
    }

    /** Cihaz + Android sürümü + paket görünürlüğü bağlamını günlükler. */
    fun logEnvAndAcestreamPackages(context: Context) {
        i("AceStream tıklandı — ortam tanısı başlıyor")
        i("Cihaz: model=${Build.MODEL}, Android SDK_INT=${Build.VERSION.SDK_INT}, " +
            "uygulama targetSdk=${context.applicationInfo.targetSdkVersion}")
        val pm = context.packageManager
        i("Kontrol edilen (bilinen) paket adları: $KNOWN_PACKAGES")

        // The total is printed as is, so -1 here means enumeratePackages failed. The hint below
        // reads a very small total as a sign that the visibility permission did not take effect.
        val (total, aceVisible) = enumeratePackages(pm)
        i("PackageManager görünen TOPLAM paket sayısı: $total (QUERY_ALL_PACKAGES ile filtresiz olmalı)")
        if (aceVisible.isEmpty()) {
            w("İçinde 'ace' geçen GÖRÜNEN paket: HİÇBİRİ")
            w("  → QUERY_ALL_PACKAGES ekli; buna rağmen yoksa AceStream ya farklı bir " +
                "kullanıcı/profilde, ya devre dışı, ya da gerçekten kurulu değil. Toplam sayı çok küçükse (örn. <30) izin uygulanmamış olabilir.")
        } else {
            i("İçinde 'ace' geçen GÖRÜNEN paketler: $aceVisible")
        }
    }

    /** Paketin servis bildirip bildirmediğini günlükler (Engine servisi sinyali). */
    private fun logServiceSignal(pm: PackageManager, pkg: String) {
        try {
            // GET_SERVICES fills info.services. A null array counts as zero services.
            val info = pm.getPackageInfo(pkg, PackageManager.GET_SERVICES)
            val svcCount = info.services?.size ?: 0
            if (svcCount > 0) i("Servis kontrolü: '$pkg' $svcCount servis bildiriyor (Engine servisi mevcut)")
            else w("Servis kontrolü: '$pkg' hiç servis bildirmiyor")
        } catch (e: Exception) {
            // This check only logs. A failure is logged at debug level and does not change what
            // installedPackage returns.
            d("Servis kontrolü yapılamadı ($pkg): ${e.message}")
        }
    }

    // endregion

    data class Diagnostics(
        val installed: Boolean,
        val foundPackage: String?,
        /** Seçili pakette servis deklarasyonu var mı (AceStream Engine sinyali)? */
        val serviceDeclared: Boolean,
        val resolved: String,
        val launchIntent: String
    )

    /**
     * Paket + intent kontrolleri; [sampleUrl] verilmişse URL çözümü de eklenir.
     * [installedPackage] probe mantığını yeniden kullanır.
     */
    fun diagnostics(context: Context, sampleUrl: String? = null): Diagnostics {
        /**
         * Uses the same five-lookup chain as detect but makes no HTTP call, unlike
         * fullDiagnostics.
         */
        val pkg = installedPackage(context)
        /**
         * Null when sampleUrl is null or AceResolver.parse rejects it; resolved then shows — and
         * the launch text shows <çözümlenemedi>.
         */
        val ref = sampleUrl?.let { AceResolver.parse(it) }
        return Diagnostics(
            installed = pkg != null,
            foundPackage = pkg,
            serviceDeclared = pkg?.let {
                try {
                    // A separate GET_SERVICES lookup. An exception or a null or empty services
                    // array gives false, and a null pkg also ends up false through the outer ==
                    // true.
                    context.packageManager.getPackageInfo(it, PackageManager.GET_SERVICES)
                        .services?.isNotEmpty() == true
                } catch (e: Exception) { false }
            } == true,
            resolved = ref?.let { "${it.kind}: ${it.label}" } ?: "—",
            launchIntent = "ACTION_VIEW ${ref?.launchUri ?: "<çözümlenemedi>"} → ${pkg ?: "acestream şeması (paketsiz)"}"
        )
    }

    // region tam tanı

    /** Motor erişilebilirlik sonucu ve açıklaması. */
    data class EngineProbe(val reachable: Boolean, val reason: String)

    /**
     * 6878 motor loopback bağlantısını maksimum 1.5 sn'de dener;
     * kapalıysa bağlantı reddedilir (instant).
     * Hem engine'in dinlediğini hem de cevap verdiğini kontrol eder.
     */
    suspend fun probeEngine(): EngineProbe = withContext(Dispatchers.IO) {
        try {
            // A new client is built on each call, with 1500 ms connect and read timeouts. A closed
            // port fails fast with ConnectException, while an engine that accepts but never
            // answers runs into the timeout.
            val client = OkHttpClient.Builder()
                .connectTimeout(1500, TimeUnit.MILLISECONDS)
                .readTimeout(1500, TimeUnit.MILLISECONDS)
                .build()
            val req = Request.Builder()
                .url("http://127.0.0.1:6878/webui/api/service?method=get_version&format=json")
                .build()
            // use closes the response whichever branch returns.
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful || resp.code == 400) {
                    EngineProbe(true, "HTTP 6878 OPEN (${resp.code})")
                } else {
                    EngineProbe(false, "6878 yanıt verdi ama kod ${resp.code}")
                }
            }
        } catch (e: Exception) {
            // ConnectException and SocketTimeoutException get fixed explanations; any other
            // exception is reported by class name and message.
            val msg = when (e) {
                is ConnectException -> "Bağlantı reddedildi — motor kapalı (6878 dinlemiyor)"
                is SocketTimeoutException -> "Timeout (1500 ms) — motor yanıt vermiyor"
                else -> "Hata: ${e.javaClass.simpleName}: ${e.message}"
            }
            EngineProbe(false, msg)
        }
    }

    /** Pipeline özetindeki tek bir adım; [elapsedMs] yalnızca ölçülen adımlarda doludur. */
    data class PipelineStage(
        val name: String,
        val status: StageStatus,
        val detail: String,
        val elapsedMs: Long? = null
    )

    /**
     * Snapshot built by fullDiagnostics and read by overallStatus, pipeline and buildReport.
     * engineRunning holds probeEngine's result, not detect's, and the http* fields come from
     * probeStream on originalUrl.
     */
    data class FullDiag(
        // Paket keşfi
        val packageFound: Boolean,
        val foundPackage: String?,
        val version: String?,
        val launchIntent: Boolean,
        val resolveActivity: Boolean,
        // Motor
        val engineRunning: Boolean,
        // URL çözümü
        val originalUrl: String,
        val parsedContentId: String?,
        val finalPlaybackUri: String,
        val launchMethod: String,
        // HTTP API probe
        val httpRequestedUrl: String,
        val httpTarget: String,
        val httpGoesToEngine: Boolean,
        val httpStatusCode: Int?,
        val httpResponse: String,
        val httpContentType: String?,
        val httpHeaders: String,
        val httpFirstBytes: String,
        val httpTimedOut: Boolean,
        // Oynatma
        val playbackUri: String,
        // Seçilen oynatma yolu
        val selectedStrategy: String?,
        val selectedStrategyReason: String?,
        val playStoreReason: String?,
        val lastError: String?,
        // Görünürlük
        val checkedPackages: List<String>,
        val visiblePackageCount: Int,
        val visiblePackages: List<String>,
        /** Genel sonuç etiketi ve açıklaması ([buildVerdict]). */
        val verdict: String,
        val verdictDetail: String,
        // Adım süreleri (ms)
        val packageDetectMs: Long,
        val engineReachableMs: Long,
        val engineReachableReason: String,
        val streamProbeMs: Long,
        val totalMs: Long
    )

    /**
     * Paket keşfi, motor erişilebilirliği ve yayın HTTP probe'unu ([probeStream]) ölçerek
     * tam tanı sonucunu üretir.
     */
    suspend fun fullDiagnostics(context: Context, sampleUrl: String): FullDiag {
        /**
         * t0 starts before enumeratePackages, so totalMs includes package enumeration, while
         * packageDetectMs covers only installedPackage.
         */
        val t0 = System.nanoTime()
        val pm = context.packageManager
        val (totalPkgs, aceVisible) = enumeratePackages(pm)
        val tPkg = System.nanoTime()
        val pkg = installedPackage(context)
        /**
         * Nanosecond differences divided by 1_000_000 are truncated to whole milliseconds; e.g.
         * 1_499_999 ns gives 1 ms.
         */
        val packageDetectMs = (System.nanoTime() - tPkg) / 1_000_000
        val version = pkg?.let {
            try { pm.getPackageInfo(it, 0).versionName } catch (e: Exception) { null }
        }
        /**
         * False when pkg is null or the lookup throws.
         */
        val hasLaunchIntent = pkg?.let {
            try { pm.getLaunchIntentForPackage(it) != null } catch (e: Exception) { false }
        } == true
        /**
         * Checked whatever pkg is, with the same acestream URI that installedPackage uses; an
         * exception gives false.
         */
        val hasResolveActivity = try {
            Intent(Intent.ACTION_VIEW, Uri.parse("acestream://id")).resolveActivity(pm) != null
        } catch (e: Exception) { false }

        val tPort = System.nanoTime()
        /**
         * probeEngine and then probeStream run one after the other on the IO dispatcher, so their
         * times add up in totalMs: about 1.5 s at most per timeout for the first, and an 8 s call
         * cap for the second.
         */
        val probe = probeEngine()
        val engineReachableMs = (System.nanoTime() - tPort) / 1_000_000
        /**
         * From here on, engineReachable means the engine answered on 6878. It drives engineRunning,
         * launchMethod and the verdict.
         */
        val engineReachable = probe.reachable
        val tHttp = System.nanoTime()
        /**
         * The stream probe always runs on the original URL, even when the engine is unreachable;
         * pipeline then marks its stage SKIPPED instead of using the result.
         */
        val h = probeStream(sampleUrl)
        val streamProbeMs = (System.nanoTime() - tHttp) / 1_000_000
        val ref = AceResolver.parse(sampleUrl)
        /**
         * Non-null only for an Id reference. A magnet or transport URL leaves it null, which
         * pipeline and buildReport show as not parsed.
         */
        val contentId = AceResolver.contentId(sampleUrl)
        val launchUri = ref?.launchUri ?: "<çözümlenemedi>"

        /**
         * The verdict uses the stream probe's status code. With the engine up, 200 gives full
         * success, and any other code or a missing code gives one of two partial verdicts.
         */
        val (verdict, detail) = buildVerdict(engineReachable, h.statusCode, pkg != null, pkg)
        return FullDiag(
            packageFound = pkg != null,
            foundPackage = pkg,
            version = version,
            launchIntent = hasLaunchIntent,
            resolveActivity = hasResolveActivity,
            engineRunning = engineReachable,
            originalUrl = sampleUrl,
            parsedContentId = contentId,
            finalPlaybackUri = launchUri,
            launchMethod = if (engineReachable) "HTTP API → /ace/getstream?content_id=$contentId"
                else "acestream:// Intent (Engine Start)",
            httpRequestedUrl = h.requestedUrl,
            httpTarget = h.target, httpGoesToEngine = h.goesToEngine, httpStatusCode = h.statusCode,
            httpResponse = h.httpResponse, httpContentType = h.contentType, httpHeaders = h.headers,
            httpFirstBytes = h.firstBytes, httpTimedOut = h.timedOut,
            playbackUri = launchUri,
            selectedStrategy = lastStrategy,
            selectedStrategyReason = lastStrategyReason,
            playStoreReason = lastPlayStoreReason,
            lastError = lastError,
            checkedPackages = KNOWN_PACKAGES,
            visiblePackageCount = totalPkgs,
            visiblePackages = aceVisible,
            verdict = verdict,
            verdictDetail = detail,
            packageDetectMs = packageDetectMs,
            engineReachableMs = engineReachableMs,
            engineReachableReason = probe.reason,
            streamProbeMs = streamProbeMs,
            totalMs = (System.nanoTime() - t0) / 1_000_000
        )
    }

    /**
     * Kullanıcı AceStream kanalına bastığında çağrılır: ortamı günlükler, paketi ve yerel
     * motoru kontrol eder, sonucu döner. Paket yoksa da motor çalışıyorsa "kurulu" sayılır.
     */
    suspend fun detect(context: Context): Detection {
        // The environment log and the five-lookup chain run before the HTTP check, so every call
        // repeats all package queries and their logging.
        logEnvAndAcestreamPackages(context)
        i("Checking installed packages...")
        val pkg = installedPackage(context)
        i("Paket/intent sinyali → ${pkg ?: "yok"}")
        i("Engine HTTP servisi (127.0.0.1:6878) kontrol ediliyor...")
        val engineRunning = AceStreamResolver.isEngineReachable()
        i("Engine Running / HTTP 6878 = ${if (engineRunning) "YES/OPEN" else "NO/CLOSED"}")
        // The engine answering is enough on its own; e.g. no visible package with the engine up
        // gives installed=true and via=http-running.
        val installed = pkg != null || engineRunning
        val via = when {
            engineRunning -> "http-running"
            pkg != null -> "package"
            else -> "none"
        }
        if (installed) i("Engine detected: YES (via=$via, paket=${pkg ?: "-"}, çalışıyor=$engineRunning)")
        else w("Engine detected: NO (paket/şema yok VE HTTP 6878 CLOSED)")
        return Detection(installed, pkg, via, engineRunning)
    }

    // endregion

    fun overallStatus(d: FullDiag): String = when {
        // Checks the engine first, so a running engine reports Ready even with no visible package.
        // The package matters only when the engine is down.
        d.engineRunning -> "🟢 Ready"
        d.packageFound -> "🟡 Engine Not Running"
        else -> "🔴 Package Missing"
    }

    fun checkedPackageNames(): List<String> = KNOWN_PACKAGES

    /** Tanı sonucundan adım adım pipeline özetini üretir. */
    fun pipeline(d: FullDiag): List<PipelineStage> {
        // Builds nine stages in a fixed order. engineRunning decides first, so with the engine
        // down the HTTP and handoff stages are SKIPPED rather than FAIL.
        val pass = StageStatus.PASS
        val fail = StageStatus.FAIL
        val skipped = StageStatus.SKIPPED
        val out = mutableListOf<PipelineStage>()

        // The first two stages always pass; they only record the chosen channel, with its URL
        // masked, and the routing.
        out.add(PipelineStage("Kanal Seçildi", pass, maskUrl(d.originalUrl)))
        out.add(PipelineStage("AceStreamDialog", pass, "AceStream ağ geçidine yönlendirildi"))

        val parsed = d.parsedContentId != null
        // Only whether a content id exists is shown, never its value.
        out.add(PipelineStage(
            "Ace URI Ayrıştırıldı",
            if (parsed) pass else fail,
            if (parsed) "content_id=<redacted-id>" else "URL ayrıştırılamadı: ${maskUrl(d.originalUrl)}"
        ))

        // A missing package is SKIPPED rather than FAIL when the engine answers, so on a working
        // engine this stage can never be the first failure.
        out.add(PipelineStage(
            "Engine Kurulu (paket)", if (d.packageFound) pass else if (d.engineRunning) skipped else fail,
            if (d.packageFound) "paket=${d.foundPackage}" else "paket görünmüyor (HTTP 6878 yolu hâlâ olabilir)",
            elapsedMs = d.packageDetectMs
        ))

        val engineSt = when {
            d.engineRunning -> pass
            d.packageFound -> fail   // kurulu ama motor kapalı → 'başlat' eylemi gerekli
            else -> skipped          // paket yok → başlatma denenmedi
        }
        val engineDetail = when (engineSt) {
            pass -> "motor çalışıyor"
            fail -> "kurulu ama motor KAPALI → acestream:// ile başlatılmalı"
            else -> "kurulu değil → başlatma atlandı"
        }
        out.add(PipelineStage("Engine Başlatıldı", engineSt, engineDetail))
        // Simply mirrors engineRunning. With the engine down it fails even if an earlier stage
        // already failed, and nextAction reports only the first failure.
        out.add(PipelineStage(
            "Port 6878 Erişilebilir", if (d.engineRunning) pass else fail,
            d.engineReachableReason, elapsedMs = d.engineReachableMs
        ))

        // Motor kapalıyken getstream isteği anlamsızdır → SKIPPED.
        val httpSt = when {
            !d.engineRunning -> skipped
            // Only an exact 200 passes; e.g. 206, an unfollowed 302, or a null code from a timeout
            // or a non-HTTP URL all fail.
            d.httpStatusCode == 200 -> pass
            else -> fail
        }
        val httpDetail = when (httpSt) {
            pass, fail -> "HTTP: ${d.httpResponse}" + (d.httpContentType?.let { " ($it)" } ?: "")
            else -> "motor kapalı → yayın oluşturulamadı"
        }
        // The timing is dropped for a skipped stage, so stageLine prints no duration for it.
        val httpMs = if (httpSt == skipped) null else d.streamProbeMs
        out.add(PipelineStage("HTTP Yayın Oluşturuldu (getstream)", httpSt, httpDetail, elapsedMs = httpMs))

        // The handoff follows the HTTP stage: it fails only when that stage failed, and is skipped
        // together with it.
        val handoffSt = when {
            !d.engineRunning -> skipped
            httpSt == fail -> fail
            else -> pass
        }
        val handoffDetail = when (handoffSt) {
            pass -> "engine URL Player 3.0'a (ExoPlayer) verildi"
            fail -> "yayın oluşmadı → devir yapılamadı"
            else -> "motor kapalı → devir atlandı"
        }
        out.add(PipelineStage("Oynatıcıya Devir", handoffSt, handoffDetail))

        // Oynatma burada ölçülmez; sonucu oynatıcıda görülür.
        out.add(PipelineStage("Oynatma", skipped, "Player 3.0'da doğrulanır (oynatma hatası olursa hata kutusundaki 'Teknik neden' satırı)"))

        return out
    }

    /**
     * Stages arrive in pipeline order, so this is the earliest failure; SKIPPED stages never
     * count.
     */
    fun firstFailedStage(stages: List<PipelineStage>): PipelineStage? =
        stages.firstOrNull { it.status == StageStatus.FAIL }

    /** İlk başarısız aşamaya göre önerilen eylem. */
    fun nextAction(stages: List<PipelineStage>): String {
        val fail = firstFailedStage(stages)
        // Stages are matched by name prefix, so renaming a stage in pipeline sends it to the
        // generic else branch. E.g. a FAIL on Port 6878 Erişilebilir gets the port advice.
        return when {
            fail == null -> "Pipeline sağlam; oynatma Player 3.0'da doğrulanır."
            fail.name.startsWith("Ace URI") -> "M3U bağlantısını/biçimini kontrol et (geçerli AceStream URL'i mi)."
            fail.name.startsWith("Engine Kurulu") -> "AceStream Engine'i kur (Yükle) ve elle aç."
            fail.name.startsWith("Engine Başlatıldı") -> "AceStream uygulamasını ELLE aç (motoru başlat), sonra tekrar dene."
            fail.name.startsWith("Port 6878") -> "AceStream Engine'in çalıştığını ve 6878'i dinlediğini doğrula (uygulamayı açık bırak)."
            fail.name.startsWith("HTTP Yayın") -> "Engine yayın URL'sini doğrula: içerik ID ölü/geçersiz olabilir; farklı bir AceStream kanalı dene."
            fail.name.startsWith("Oynatıcıya Devir") -> "Yayın oluşmadı; içerik/engine tarafını kontrol et."
            else -> "İlk FAIL: ${fail.name} — ${fail.detail}"
        }
    }

    /**
     * Maps a Content-Type to a label by substring tests in this order; e.g.
     * application/vnd.apple.mpegurl gives HLS and video/mp2t gives MPEG-TS. null gives —, and a
     * type that matches nothing is returned unchanged.
     */
    private fun streamKindOf(ct: String?): String = when {
        ct == null -> "—"
        // "mpegurl" de "mpeg" içerdiği için önce kontrol edilir
        ct.lowercase().contains("mpegurl") -> "HLS"
        // Any remaining type containing mpeg, such as audio/mpeg, is also labelled MPEG-TS.
        ct.lowercase().contains("mp2t") || ct.lowercase().contains("mpeg") -> "MPEG-TS"
        ct.lowercase().contains("dash") -> "DASH"
        ct.lowercase().contains("mp4") -> "MP4"
        ct.lowercase().contains("matroska") || ct.lowercase().contains("webm") -> "MKV/WebM"
        ct.lowercase().contains("html") -> "HTML (video değil!)"
        else -> ct
    }

    private fun maskUrl(url: String): String = SensitiveDataRedactor.url(url)

    const val REPORT_VERSION = "1.0"

    /** Motor, yayın ve paket görünürlüğü durumundan genel sonuç etiketi + açıklama üretir. */
    private fun buildVerdict(
        engineRunning: Boolean,
        statusCode: Int?,
        packageFound: Boolean,
        foundPackage: String?
    ): Pair<String, String> {
        // A null foundPackage is never in the list, so whitelisted is false for it. The first
        // branch covers null with the engine up, and the last covers null with the engine down.
        val whitelisted = foundPackage in KNOWN_PACKAGES
        val pkgNote = when {
            foundPackage == null && engineRunning ->
                "Görünürlük: paket-BAĞIMSIZ çözüldü — oynatma HTTP 6878 üzerinden yürür, paket adına gerek yok."
            whitelisted ->
                "Görünürlük: '$foundPackage' <queries> beyaz listesinde → QUERY_ALL_PACKAGES güvenle kaldırılabilir."
            foundPackage != null ->
                "Görünürlük: gerçek paket '$foundPackage' beklenen listede YOK → bunu <queries>'e ekle, sonra QUERY_ALL_PACKAGES kaldırılabilir."
            else ->
                "Görünürlük: AceStream paketi görünmüyor ve motor kapalı."
        }
        // Tests the engine first, then the stream status, then the package, so packageFound
        // matters only when the engine is down. E.g. engine up with 404 gives YAYIN GEÇERSİZ, and
        // engine up with a null code gives YAYIN YANITSIZ.
        return when {
            engineRunning && statusCode == 200 ->
                "✅ TAM ÇALIŞIR" to
                    "Engine açık (HTTP 6878 OPEN) ve yayın sunuluyor (200 OK). " +
                    "AceStream kanalı doğrudan ExoPlayer'da oynatılır. $pkgNote"
            engineRunning && statusCode != null ->
                "🟡 ENGINE AÇIK — YAYIN GEÇERSİZ" to
                    "Engine çalışıyor ama bu yayın HTTP $statusCode döndü " +
                    "(içerik/ID tarafı — uygulama değil). Farklı bir AceStream kanalı dene. $pkgNote"
            engineRunning ->
                "🟡 ENGINE AÇIK — YAYIN YANITSIZ" to
                    "Engine çalışıyor ama yayın URL'si yanıt vermedi " +
                    "(timeout/bağlanılamadı). İçerik ölü olabilir; farklı kanal dene. $pkgNote"
            packageFound ->
                "🟠 KURULU — MOTOR KAPALI" to
                    "AceStream kurulu (${foundPackage ?: "?"}) ama motor çalışmıyor. " +
                    "Kanala basınca acestream:// ile motor başlatılır (Engine Start), sonra oynatılır. $pkgNote"
            else ->
                "🔴 BULUNAMADI" to
                    "Motor ne çalışıyor ne de kurulu görünüyor. " +
                    "Kanala basınca resmi APK kurulum akışı sunulur. $pkgNote"
        }
    }

    /** Paylaşılabilir tam tanı raporunu metin olarak üretir. */
    fun buildReport(context: Context, d: FullDiag): String {
        val appVer = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) { "?" }
        val ts = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(System.currentTimeMillis()))
        } catch (e: Exception) { "?" }
        // pipeline is computed once and reused for the trace, the summary and nextAction, so all
        // three agree.
        val pipeStages = pipeline(d)
        val failedStage = firstFailedStage(pipeStages)

        return buildString {
            appendLine("AceStream Final Diagnostic Report")
            appendLine("Report Version: $REPORT_VERSION")
            appendLine("Generated: $ts")
            appendLine("App Version: $appVer")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: SDK ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
            appendLine("========================================")
            appendLine()
            appendLine("Overall Status: ${overallStatus(d)}")
            appendLine("  Package:   ${if (d.packageFound) "✅ ${d.foundPackage}" else "❌ eksik"}")
            appendLine("  Version:   ${d.version ?: "—"}")
            appendLine("  Engine:    ${if (d.engineRunning) "✅ Running" else "❌ Not Running"}")
            // The port line repeats engineRunning; it is not a separate check, and the Player line
            // below is a fixed text.
            appendLine("  Port 6878: ${if (d.engineRunning) "✅ Open" else "❌ Closed"}")
            appendLine("  Resolver:  ${if (d.parsedContentId != null) "✅ acestream://" else "❌ çözümlenemedi"}")
            appendLine("  Player:    Ready (Player 3.0)")
            appendLine()
            appendLine("SONUÇ: ${d.verdict}")
            appendLine(d.verdictDetail)
            appendLine()
            appendLine("AKIŞ İZİ (pipeline):")
            pipeStages.forEach { appendLine("  ${stageLine(it)}") }
            appendLine("  Toplam AceStream Başlatma: ${d.totalMs} ms")
            appendLine()
            appendLine("TEKNİK AYRINTILAR:")
            appendLine("  Paket: ${d.foundPackage ?: "—"}")
            appendLine("  Engine sürümü: ${d.version ?: "—"}")
            appendLine("  Port: ${d.httpTarget}")
            appendLine("  HTTP durum: ${d.httpResponse}")
            appendLine("  MIME: ${d.httpContentType ?: "—"}")
            appendLine("  Stream türü: ${streamKindOf(d.httpContentType)}")
            // Gerçek content_id rapora yazılmaz; yalnızca var/yok bilgisi.
            appendLine("  content_id: ${if (d.parsedContentId != null) "<redacted-id>" else "—"}")
            // httpRequestedUrl is the original channel URL given to probeStream, masked before it
            // is printed.
            appendLine("  Final URL: ${maskUrl(d.httpRequestedUrl)}")
            d.lastError?.takeIf { it.isNotBlank() }?.let { appendLine("  Son hata: ${SensitiveDataRedactor.text(it)}") }
            appendLine()
            appendLine("ÖZET:")
            appendLine(
                "  RESULT: ${failedStage?.let { "FAILED" } ?: "PASSED (oynatma Player 3.0'da doğrulanır)"}"
            )
            failedStage?.let { appendLine("  Reason: ${it.name} → ${it.detail}") }
            appendLine("  Next suggested action: ${nextAction(pipeStages)}")
            appendLine()
            // The count covers the whole buffer, up to 240 lines, but only the newest 40 are
            // printed, each redacted once more.
            appendLine("Son loglar (${recentLogs().size}):")
            recentLogs().takeLast(40).forEach { appendLine("  ${SensitiveDataRedactor.text(it)}") }
        }
    }

    /**
     * Result of probeStream. statusCode is null whenever no HTTP response arrived, and timedOut is
     * true only after a SocketTimeoutException.
     */
    data class StreamProbe(
        val requestedUrl: String,
        val target: String,
        val goesToEngine: Boolean,
        val statusCode: Int?,
        val httpResponse: String,
        val contentType: String?,
        val headers: String,
        val firstBytes: String,
        val timedOut: Boolean,
    )

    /**
     * Verilen stream URL'sine küçük bir HTTP GET yapar; ilk ~200 byte'ı
     * döndürür. Hedefin gerçekten canlı akış verip vermediğini gösterir.
     */
    suspend fun probeStream(url: String): StreamProbe = withContext(Dispatchers.IO) {
        val u = try { Uri.parse(url) } catch (e: Exception) { null }
        val host = u?.host ?: "?"
        val port = u?.port ?: -1
        val target = if (port > 0) "$host:$port" else host
        /**
         * Requires the literal loopback address with an explicit 6878; localhost or an omitted
         * port does not match.
         */
        val is6878 = host == "127.0.0.1" && port == 6878

        if (u == null || !url.startsWith("http", ignoreCase = true)) {
            return@withContext StreamProbe(
                requestedUrl = url,
                target = target,
                goesToEngine = is6878,
                statusCode = null,
                httpResponse = "geçersiz / HTTP olmayan URL",
                contentType = null,
                headers = "",
                firstBytes = "",
                timedOut = false
            )
        }

        try {
            // With followRedirects(false), a 3xx answer is the reported status and so fails the
            // pipeline's 200 test. callTimeout caps the whole call at 8 s.
            val client = OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(8, TimeUnit.SECONDS)
                .followRedirects(false)
                .build()

            val req = Request.Builder()
                .url(url)
                .get()
                .build()

            client.newCall(req).execute().use { resp ->
                val status = resp.code
                // trim drops the trailing space when the reason phrase is empty, as it is on
                // HTTP/2 responses.
                val msg = "${status} ${resp.message}".trim()
                // Falls back to the body's parsed media type when the header is absent.
                val ct = resp.header("Content-Type") ?: resp.body?.contentType()?.toString()
                // Authorization, proxy-authorization and cookie headers are replaced by
                // <redacted>, matched by name in any case; every other value goes through the
                // redactor.
                val headersTxt = resp.headers.joinToString("\n") { (n, v) ->
                    "$n: ${if (n.equals("Authorization", true) || n.equals("Proxy-Authorization", true) || n.equals("Cookie", true) || n.equals("Set-Cookie", true)) "<redacted>" else SensitiveDataRedactor.text(v)}"
                }
                val body = try {
                    // One read of up to 200 bytes, which may return fewer. A multibyte character
                    // cut at the end decodes as a replacement character, and sanitize turns it,
                    // like anything else outside printable ASCII, into ·.
                    val buf = ByteArray(200)
                    val n = resp.body?.byteStream()?.read(buf) ?: -1
                    when {
                        n > 0 -> sanitize(String(buf, 0, n, Charsets.UTF_8))
                        else -> "(gövde boş)"
                    }
                } catch (e: Exception) { "(gövde okunamadı: ${e.message})" }

                i("Stream probe: ${SensitiveDataRedactor.url(url)} → HTTP $msg  ct=$ct")
                StreamProbe(
                    requestedUrl = url,
                    target = target,
                    goesToEngine = is6878,
                    statusCode = status,
                    httpResponse = msg,
                    contentType = ct,
                    headers = headersTxt,
                    firstBytes = body,
                    timedOut = false
                )
            }
        } catch (e: SocketTimeoutException) {
            // The specific catches come before the general one, so timeouts and refused
            // connections keep their own messages and flags.
            w("Stream probe TIMEOUT: ${SensitiveDataRedactor.url(url)}")
            StreamProbe(
                requestedUrl = url,
                target = target,
                goesToEngine = is6878,
                statusCode = null,
                httpResponse = "timeout (yanıt yok)",
                contentType = null,
                headers = "",
                firstBytes = "",
                timedOut = true
            )
        } catch (e: ConnectException) {
            w("Stream probe bağlanamadı: ${SensitiveDataRedactor.url(url)}")
            StreamProbe(
                requestedUrl = url,
                target = target,
                goesToEngine = is6878,
                statusCode = null,
                httpResponse = "bağlanılamadı (engine kapalı olabilir)",
                contentType = null,
                headers = "",
                firstBytes = "",
                timedOut = false
            )
        } catch (e: Exception) {
            // An expired callTimeout is raised by OkHttp as InterruptedIOException, not
            // SocketTimeoutException, so it lands here with timedOut false.
            w("Stream probe hata: ${SensitiveDataRedactor.throwable(e)}")
            StreamProbe(
                requestedUrl = url,
                target = target,
                goesToEngine = is6878,
                statusCode = null,
                httpResponse = "hata: ${e.javaClass.simpleName}: ${e.message}",
                contentType = null,
                headers = "",
                firstBytes = "",
                timedOut = false
            )
        }
    }

    enum class StageStatus { PASS, FAIL, SKIPPED }

    /** Pipeline aşamasını hizalı tek satır olarak biçimler (ad, durum, süre, ayrıntı). */
    fun stageLine(st: PipelineStage): String {
        // Pads the name to 30 columns and the status to 8, so stages line up in the report. A
        // stage with no timing and a blank detail prints just the padded columns.
        val status = st.status.name
        val timing = st.elapsedMs?.let { "  $it ms" } ?: ""
        val detail = if (st.detail.isNotBlank()) "   → ${st.detail}" else ""
        return try {
            // If formatting throws, the same parts are joined without padding.
            String.format("%-30s %-8s%s%s", st.name, status, timing, detail)
        } catch (e: Exception) {
            "${st.name}  $status$timing$detail"
        }
    }

    /** Satır sonu ve sekme dışındaki yazdırılamayan karakterleri '·' ile değiştirir. */
    fun sanitize(v: String): String =
        v.map { c -> if (c == '\n' || c == '\t' || c in ' '..'~') c else '·' }.joinToString("")

    /**
     * Logcat tag shared by all four log helpers.
     */
    private const val TAG = "AceStream"
}
