/*
 * Starts external stream playback through Android intents and opens a store listing for the engine
 * app when none is found. `launch` parses the link with AceResolver, then chooses an order of
 * candidate intents based on `engineRunning`, and hands each candidate to `tryStart`. `tryStart`
 * and `startIfResolvable` resolve the intent first, skip framework stubs and packages matched by
 * `isWuffy`, and only then call startActivity. Callers get a sealed `Result`, while the diagnostic
 * fields on AceStreamManager (`lastStrategy`, `lastStrategyReason`, `lastError`) are overwritten
 * step by step, so they describe the last attempt. `launchExperiment` and `launchMinimal` only
 * build text reports for diagnosis and do not go through the filtering path.
 */
package com.eltedor.silatvpro.data

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

/**
 * AceStream içeriğini harici Intent'lerle başlatır.
 *
 * Kurallar:
 *  - startActivity() yalnız gerçekten çözümlenen (resolveActivity != null) hedef için çağrılır.
 *    Çözümlenemeyen aday ATLANIR.
 *  - Framework stub (com.android.tv.frameworkpackagestubs vb.) sahte çözümleyici
 *    sayılır ve yoksayılır.
 *  - Wuffy hedefleri başlatılmaz.
 */
object AceLauncher {

    /**
     * Base of the engine's local HTTP API; `launch` appends `/ace/getstream?content_id=` to it,
     * and only when the parsed reference is an `AceRef.Id`.
     */
    private const val ENGINE_HTTP_BASE = "http://127.0.0.1:6878"
    /**
     * Package named in both store URLs, and the package probe A pins when no installed engine
     * package is detected.
     */
    private const val PHONE_ENGINE_PACKAGE = "org.acestream.node"

    /** Android TV framework stub paketleri (sahte çözümleyiciler). */
    private val STUB_PACKAGES = setOf(
        "com.android.tv.frameworkpackagestubs",
        "com.google.android.tv.frameworkpackagestubs",
        "com.android.fallback"
    )

    /** Paket bilinen bir stub mu ya da adında "frameworkpackagestubs" geçiyor mu? */
    private fun isStub(pkg: String): Boolean =
        pkg in STUB_PACKAGES || pkg.contains("frameworkpackagestubs", ignoreCase = true)

    /**
     * Reklamlı fork'lar (Wuffy vb.). Hedef bunlardan birine çözümlenirse o hedef
     * BAŞLATILMAZ.
     */
    private fun isWuffy(pkg: String?): Boolean =
        pkg != null &&
            (pkg.equals("co.wuffy.player", ignoreCase = true) || pkg.contains("wuffy", ignoreCase = true))

    /** @param engineRunning HTTP 6878 açık mı? true ise strateji SIRASI değişir. */
    fun launch(context: Context, url: String, engineRunning: Boolean = false): Result {
        AceStreamManager.i("AceStream launch başlıyor: url=$url " +
            "(engineRunning/HTTP6878=$engineRunning)")

        // A null parse returns before any strategy field is written, so `lastStrategy` still holds
        // the value from the previous call, while `lastError` is updated.
        val ref = AceResolver.parse(url)
        if (ref == null) {
            AceStreamManager.e("Unsupported URI: çözümlenemedi → $url")
            AceStreamManager.lastError = "Unsupported URI: $url (AceStream bağlantısı çözümlenemedi)"
            return Result.Failed("Geçersiz AceStream bağlantısı (çözümlenemedi).")
        }
        AceStreamManager.i("Resolver çalıştı: kind=${ref.kind}, ${ref.label}")

        // Kurulu AceStream paketi (Wuffy hariç). Yoksa null.
        val engine: String? = AceStreamManager.installedPackage(context)
            ?.takeUnless { isWuffy(it) }

        // HTTP API oynatma URL'si (yalnız content_id varsa).
        val apiUrl = (ref as? AceResolver.AceRef.Id)?.let {
            "$ENGINE_HTTP_BASE/ace/getstream?content_id=${it.id}"
        }

        // Order when `engineRunning` is true: HTTP API pinned to the engine package, then
        // unpinned, then the raw `launchUri` pinned and unpinned. Otherwise the raw URI comes
        // first and HTTP API is only a pinned fallback. For example, with `engineRunning` false,
        // no engine package and an `Id` ref, the attempts are "Engine Start" unpinned, then "HTTP
        // API (yedek)" unpinned.
        if (engineRunning) {
            // ---- HTTP API -> videoUrl başlatma ----
            AceStreamManager.lastStrategy = "HTTP API"
            AceStreamManager.lastStrategyReason = "HTTP 6878 = OPEN, Engine Running = YES"
            AceStreamManager.i("Selected Strategy: HTTP API — Reason: HTTP 6878 = OPEN, Engine Running = YES")
            // `apiUrl` is null for any reference kind other than `AceRef.Id`, so non-id links go
            // straight to the bootstrap intent.
            if (apiUrl != null) {
                AceStreamManager.i("Playback URL (HTTP API): $apiUrl")
                if (tryStart(context, apiUrl, engine, "video/*", "HTTP API")) return Result.Success
                if (tryStart(context, apiUrl, null, "video/*", "HTTP API (paketsiz)")) return Result.Success
            } else {
                AceStreamManager.w("HTTP API atlandı: content_id yok (ref=${ref.kind})")
            }
            // ---- Bootstrap Intent (ham URI) ----
            AceStreamManager.lastStrategy = "Bootstrap Intent"
            AceStreamManager.lastStrategyReason =
                "HTTP API oynatıcı bulunamadı → yedek (motor çalışıyor, HTTP 6878 = OPEN)"
            AceStreamManager.i("Selected Strategy: Bootstrap Intent — Reason: HTTP API oynatıcı bulunamadı (motor çalışıyor)")
            // `launchUri` comes from AceResolver and is sent with no MIME type, so only apps that
            // handle that URI scheme can resolve it.
            if (tryStart(context, ref.launchUri, engine, null, "Bootstrap Intent")) return Result.Success
            // The `engine != null` guard avoids a second try when the previous intent was already
            // unpinned, since both intents would be identical.
            if (engine != null && tryStart(context, ref.launchUri, null, null, "Bootstrap Intent (paketsiz)")) return Result.Success
        } else {
            // ---- Engine Start ----
            AceStreamManager.lastStrategy = "Engine Start"
            AceStreamManager.lastStrategyReason = "HTTP 6878 = CLOSED, Engine Running = NO"
            AceStreamManager.i("Selected Strategy: Engine Start — Reason: HTTP 6878 = CLOSED, Engine Running = NO (Play Store YOK)")
            if (tryStart(context, ref.launchUri, engine, null, "Engine Start")) return Result.Success
            // Same guard as the running branch: the unpinned retry exists only to widen a pinned
            // attempt.
            if (engine != null && tryStart(context, ref.launchUri, null, null, "Engine Start (paketsiz)")) return Result.Success
            // ---- HTTP API -> videoUrl (acestream:// tutmadıysa yedek) ----
            if (apiUrl != null) {
                // Overwriting `lastStrategy` here makes the failure log and `lastError` below name
                // HTTP API rather than Engine Start.
                AceStreamManager.lastStrategy = "HTTP API"
                AceStreamManager.lastStrategyReason = "Engine Start yedeği — acestream:// tutmadı, HTTP API deneniyor"
                AceStreamManager.i("Selected Strategy: HTTP API — Reason: Engine Start yedeği (acestream:// tutmadı)")
                // This branch has only a pinned HTTP attempt; with a null engine it is unpinned
                // because `tryStart` skips setPackage.
                if (tryStart(context, apiUrl, engine, "video/*", "HTTP API (yedek)")) return Result.Success
            }
        }

        // Buraya ulaşıldıysa hiçbir strateji tutmamıştır.
        AceStreamManager.e("Playback başlatılamadı: seçilen strateji(ler) tutmadı " +
            "(Selected Strategy=${AceStreamManager.lastStrategy})")
        // `engine` was already cleared for packages matched by `isWuffy`, so an installed excluded
        // fork alone still counts as not installed when the HTTP port is reported closed.
        if (engine == null && !engineRunning) {
            AceStreamManager.lastError =
                "AceStream tespit edilemedi (paket yok, HTTP 6878 CLOSED)"
            return Result.EngineNotInstalled
        }
        // Any other failure is `Failed`. This replaces whatever `lastError` an earlier `tryStart`
        // exception stored with a summary of strategy, package and port state.
        AceStreamManager.lastError =
            "Başlatma tutmadı. Strateji=${AceStreamManager.lastStrategy}, paket=${engine ?: "yok"}, " +
            "HTTP6878=${if (engineRunning) "OPEN" else "CLOSED"}"
        return Result.Failed("AceStream başlatılamadı (uygun oynatıcı bulunamadı — Tanı ekranına bakın).")
    }

    /**
     * ACTION_VIEW Intent'i kurar (verilmişse paket ve MIME ile), çözümler; hedef stub veya
     * Wuffy değilse dökümü loglayıp startActivity çağırır.
     */
    private fun tryStart(
        context: Context,
        uri: String,
        engine: String?,
        mime: String?,
        tag: String
    ): Boolean {
        // With a MIME type, `setDataAndType` sets both fields together. Without one, only data is
        // set and the type stays null, so matching is by URI alone.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            if (mime != null) setDataAndType(Uri.parse(uri), mime) else data = Uri.parse(uri)
            // Pinning limits resolution to that package: if it has no matching activity,
            // `resolveActivity` returns null and this candidate is skipped.
            if (engine != null) setPackage(engine)
            // NEW_TASK is required because the context passed in need not be an Activity, and
            // starting an activity from a non-Activity context demands it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        AceStreamManager.i("[$tag] deneniyor: data=$uri type=$mime package=${intent.`package`}")

        // A thrown resolution error is treated exactly like no match, so `launch` moves on to its
        // next candidate.
        val resolved = try {
            intent.resolveActivity(context.packageManager)
        } catch (e: Exception) {
            AceStreamManager.w("[$tag] resolveActivity hata: ${e.message}")
            null
        }
        if (resolved == null) {
            AceStreamManager.w("[$tag] Activity çözümlenemedi (resolveActivity=null) → atlandı")
            return false
        }
        // Stub and excluded-package checks use the resolved package, so they still apply when the
        // intent was sent unpinned and the system picked the handler.
        if (isStub(resolved.packageName)) {
            AceStreamManager.w("[$tag] Activity çözümlendi ama framework STUB (${resolved.packageName}) → atlandı")
            return false
        }
        if (isWuffy(resolved.packageName)) {
            AceStreamManager.w("[$tag] HEDEF co.wuffy.player (reklamlı fork) → BAŞLATILMADI (Wuffy dışlandı; resmî motor kullanılmalı)")
            return false
        }
        AceStreamManager.i("[$tag] Activity resolved: ${resolved.flattenToShortString()}")

        // ---- INTENT INSPECTION (dökümü logla) ----
        AceStreamManager.i("[$tag] INTENT DÖKÜMÜ → ${dumpIntent(intent, resolved)}")

        // True only means startActivity returned without throwing. Failures record `lastError` and
        // return false so `launch` keeps trying.
        return try {
            AceStreamManager.i("[$tag] Intent sent → startActivity")
            context.startActivity(intent)
            AceStreamManager.i("[$tag] Playback started (AceStream/oynatıcı devraldı)")
            true
        } catch (e: ActivityNotFoundException) {
            AceStreamManager.w("[$tag] Intent reddedildi: ActivityNotFound: ${e.message}")
            AceStreamManager.lastError = "[$tag] ActivityNotFound: ${e.message}"
            false
        } catch (e: Exception) {
            AceStreamManager.w("[$tag] Intent reddedildi: ${e.message}")
            AceStreamManager.lastError = "[$tag] Intent reddedildi: ${e.message}"
            false
        }
    }

    // -------------------------------------------------------------------------
    //  RESMÎ AceStream akışı: dahili Ace Player
    //  `org.acestream.action.start_content` → `{"type": 3}`
    //  HTTP API URL'si ÜRETİLMEZ.
    // -------------------------------------------------------------------------

    /**
     * Resmî dahili–oynatıcı akışı. **type: 3** dahili Ace Player'ı seçer.
     * Yedek olarak acestream://<id> açılır.
     *
     * Intent:
     *  action  = org.acestream.action.start_content
     *  data    = acestream:?content_id=<id>   (infohash ise ?infohash=)
     *  extra   = org.acestream.EXTRA_SELECTED_PLAYER = {"type": 3}
     *  flags   = FLAG_ACTIVITY_NEW_TASK
     */
    fun startContentOfficial(context: Context, url: String): Result {
        // A null or blank id fails early without touching `lastStrategy`, so diagnostics keep the
        // previous strategy name.
        val id = AceResolver.contentId(url)
        if (id.isNullOrBlank()) {
            AceStreamManager.e("Resmî başlatma: content_id çözülemedi → $url")
            AceStreamManager.lastError = "content_id çözülemedi: $url"
            return Result.Failed("Geçersiz AceStream bağlantısı (content_id çözülemedi).")
        }
        // `idKey` supplies the query parameter name placed before the id in the data URI below.
        val key = AceResolver.idKey(url)
        AceStreamManager.lastStrategy = "Resmî start_content (type 3)"
        AceStreamManager.lastStrategyReason =
            "Dahili Ace Player'a devir — motorun harici-oynatıcı 5 dk kapısını (Ödül/500) atlar."
        AceStreamManager.i("Selected Strategy: Resmî start_content — $key=$id (dahili oynatıcı type 3)")

        // 1) Birincil: START_CONTENT + type 3 (dahili Ace Player).
        val intent = Intent("org.acestream.action.start_content", Uri.parse("acestream:?$key=$id")).apply {
            // The extra is passed as a JSON string, not a Bundle or int, exactly as written here.
            putExtra("org.acestream.EXTRA_SELECTED_PLAYER", "{\"type\": 3}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Goes through `startIfResolvable`, which may pin the intent to the resolved package
        // before sending.
        if (startIfResolvable(context, intent, "Resmî start_content (type 3)")) return Result.Success

        // 2) Yedek: eski istemci için acestream://<id>.
        val fallback = Intent(Intent.ACTION_VIEW, Uri.parse("acestream://$id"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // This fallback is a plain unpinned VIEW of the scheme form, for clients that do not
        // register the start_content action.
        if (startIfResolvable(context, fallback, "Yedek acestream:// (eski istemci)")) return Result.Success

        // Reached whenever both helpers return false, whether from no resolution, stub or fork
        // filtering, or a startActivity exception; all of these map to `EngineNotInstalled`.
        AceStreamManager.e("Resmî başlatma: hiçbir Intent çözülmedi → Engine kurulu değil")
        AceStreamManager.lastError = "Resmî başlatma: start_content/acestream:// çözülemedi (Engine yok)"
        return Result.EngineNotInstalled
    }

    /** Çözümlenirse paketi çözümlenen hedefe sabitler, dökümü loglar ve gönderir. */
    private fun startIfResolvable(context: Context, intent: Intent, tag: String): Boolean {
        // Unlike tryStart, a target that passes the checks and is one of the intent's real handlers
        // is pinned as the intent's package, so startActivity goes to that same package.
        val resolved = try {
            // Resolution failures are treated as unresolved, the same way `tryStart` treats them.
            intent.resolveActivity(context.packageManager)
        } catch (e: Exception) {
            AceStreamManager.w("[$tag] resolveActivity hata: ${e.message}")
            null
        }
        if (resolved == null) {
            AceStreamManager.w("[$tag] Activity çözümlenemedi (resolveActivity=null) → atlandı")
            return false
        }
        if (isStub(resolved.packageName)) {
            AceStreamManager.w("[$tag] framework STUB (${resolved.packageName}) → atlandı")
            return false
        }
        if (isWuffy(resolved.packageName)) {
            AceStreamManager.w("[$tag] HEDEF co.wuffy.player (reklamlı fork) → BAŞLATILMADI (Wuffy dışlandı)")
            return false
        }
        // Hedef paket kesin olsun.
        val isHandler = try {
            // Flag 0 returns every matching activity. A query error yields false, so the intent is
            // still sent, just without a package.
            context.packageManager.queryIntentActivities(intent, 0)
                .any { it.activityInfo?.packageName == resolved.packageName }
        } catch (_: Exception) { false }
        // This mutates the caller's intent, so the dump below shows the pinned package.
        if (isHandler) intent.`package` = resolved.packageName
        AceStreamManager.i("[$tag] Activity resolved: ${resolved.flattenToShortString()}")
        AceStreamManager.i("[$tag] INTENT DÖKÜMÜ → ${dumpIntent(intent, resolved)}")
        // Both catch blocks write `lastError`, which `startContentOfficial` then overwrites if the
        // fallback also fails.
        return try {
            AceStreamManager.i("[$tag] Intent sent → startActivity")
            context.startActivity(intent)
            AceStreamManager.i("[$tag] Playback started (dahili Ace Player devraldı)")
            true
        } catch (e: ActivityNotFoundException) {
            AceStreamManager.w("[$tag] Intent reddedildi: ActivityNotFound: ${e.message}")
            AceStreamManager.lastError = "[$tag] ActivityNotFound: ${e.message}"
            false
        } catch (e: Exception) {
            AceStreamManager.w("[$tag] Intent reddedildi: ${e.message}")
            AceStreamManager.lastError = "[$tag] Intent reddedildi: ${e.message}"
            false
        }
    }

    // -------------------------------------------------------------------------
    //  Play Store kurulum akışı
    // -------------------------------------------------------------------------

    /**
     * Google Play kurulum sayfası — hedef org.acestream.node.
     * Sıra:
     *  1. Google Play uygulaması doğrudan (`com.android.vending`), package=org.acestream.node
     *  2. Play web (`play.google.com`)
     * Hiçbiri açılamazsa toast.
     */
    fun openInstallPage(context: Context): Boolean {
        // The store flow does not use the strategy fields. It only sets `lastPlayStoreReason`, and
        // it writes that before any attempt, so the field is set even when both attempts fail.
        val pm = context.packageManager
        AceStreamManager.i("===== Kurulum akışı (Google Play) ===== hedef paket=$PHONE_ENGINE_PACKAGE")
        AceStreamManager.lastPlayStoreReason =
            "Engine tespit edilemedi (installed=false) → Google Play kurulumu. " +
            "Sıra: Play uygulaması (market://…id=$PHONE_ENGINE_PACKAGE) → Play web. " +
            "Hedef paket: $PHONE_ENGINE_PACKAGE."

        // 1) Google Play uygulaması (com.android.vending) doğrudan — paket org.acestream.node
        val play = viewIntent("market://details?id=$PHONE_ENGINE_PACKAGE")
            .setPackage("com.android.vending")
        // This intent is already pinned to the store app, so `tryMethod` keeps that package;
        // without the store app the query is empty and the step is skipped.
        if (tryMethod(context, pm, play, "Google Play açıldı (uygulama, paket=$PHONE_ENGINE_PACKAGE)")) return true

        // 2) Play web sayfası
        val web = viewIntent("https://play.google.com/store/apps/details?id=$PHONE_ENGINE_PACKAGE")
        // The web intent has no package, so `tryMethod` pins it to the first non-stub handler,
        // typically a browser.
        if (tryMethod(context, pm, web, "Google Play açıldı (web, paket=$PHONE_ENGINE_PACKAGE)")) return true

        AceStreamManager.e("Google Play kurulum sayfası açılamadı: cihazda Play/uyumlu tarayıcı yok")
        // Errors from building or showing the toast are swallowed so the method still returns
        // false normally.
        try {
            Toast.makeText(
                context,
                "AceStream ($PHONE_ENGINE_PACKAGE) Google Play sayfası açılamadı. " +
                    "Lütfen Google Play'den \"Ace Stream\" uygulamasını kurun.",
                Toast.LENGTH_LONG
            ).show()
        } catch (_: Exception) { }
        return false
    }

    /**
     * Tek bir Play Store yaklaşımını dener. Handler listesini sorgular, framework stub'larını
     * eler; gerçek uygulama yoksa startActivity çağrılmaz. Paket atanmamışsa ilk gerçek
     * handler'a sabitlenir.
     */
    private fun tryMethod(
        context: Context,
        pm: PackageManager,
        intent: Intent,
        successLog: String
    ): Boolean {
        // Unlike `tryStart`, this helper lists all handlers instead of calling `resolveActivity`,
        // so a chooser or default choice plays no part.
        AceStreamManager.i("── Intent deneniyor: uri=${intent.data} package=${intent.`package`}")
        val resolveInfos = try {
            // A query error becomes an empty list and therefore ends as a skipped attempt.
            pm.queryIntentActivities(intent, 0)
        } catch (_: Exception) { emptyList() }
        val handlers = resolveInfos.mapNotNull { it.activityInfo?.packageName }
        AceStreamManager.i("   queryIntentActivities (${resolveInfos.size}) = ${handlers.ifEmpty { "[]" }}")
        // Query order is kept. For handlers `[frameworkpackagestubs…, browser]`, candidates become
        // `[browser]` and the stub is only logged.
        val candidates = handlers.filterNot { isStub(it) }
        if (handlers.any { isStub(it) }) {
            AceStreamManager.w("   NOT: framework stub elendi: ${handlers.filter { isStub(it) }}")
        }
        if (candidates.isEmpty()) {
            AceStreamManager.w("   Sonuç = ATLANDI (gerçek uygulama yok → startActivity çağrılmadı)")
            return false
        }
        // An explicit package set by the caller is never replaced; only an unpinned intent gets
        // the first candidate.
        if (intent.`package` == null) {
            intent.`package` = candidates.first()
        }
        return try {
            // Every exception returns false. Unlike `tryStart`, this helper does not write
            // `lastError`.
            context.startActivity(intent)
            AceStreamManager.i("   Sonuç = BAŞARILI → $successLog")
            true
        } catch (e: Exception) {
            AceStreamManager.w("   Sonuç = BAŞARISIZ: ${e.message}")
            false
        }
    }

    /** Basit "View" intent builder (NEW_TASK bayraklı). */
    private fun viewIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * startActivity öncesi Intent'in tüm alanlarını tek satırda döker:
     * Action / Data / Type / Package / Component / Flags / Categories / Extras / Resolved Activity.
     */
    private fun dumpIntent(intent: Intent, resolved: ComponentName?): String {
        // Missing categories or extras print as "—". For extras only the keys are listed, so extra
        // values never reach the log.
        val categories = intent.categories?.joinToString(",") ?: "—"
        val extras = intent.extras?.keySet()?.joinToString(",") ?: "—"
        // Flags are printed in hex; an intent with only NEW_TASK shows `Flags=0x10000000`.
        return "Action=${intent.action} | Data=${intent.dataString} | Type=${intent.type} " +
            "| Package=${intent.`package` ?: "—"} | Component=${intent.component?.flattenToShortString() ?: "—"} " +
            "| Flags=0x${Integer.toHexString(intent.flags)} | Categories=$categories " +
            "| Extras=$extras | ResolvedActivity=${resolved?.flattenToShortString() ?: "null"}"
    }

    /**
     * A/B/C DENEME — YALNIZCA çözümleme (queryIntentActivities/resolveActivity). BAŞLATMA YOK.
     *   A) mevcut                : acestream://<id> + setPackage(<engine>)
     *   B) paketsiz              : acestream://<id> (setPackage yok)
     *   C) modern                : org.acestream.action.start_content + acestream:?content_id=
     */
    fun launchExperiment(context: Context, url: String): String {
        // The report runs three probes and only resolves intents; nothing is started.
        val pm = context.packageManager
        val id = AceResolver.contentId(url).orEmpty()
        val engine = AceStreamManager.installedPackage(context)
        val sb = StringBuilder()
        sb.appendLine("=== LAUNCH A/B/C DENEME (yalnız çözümleme; BAŞLATMA YOK) ===")
        sb.appendLine("content_id=${id.ifBlank { "—" }}")
        sb.appendLine("url=$url")

        // A) mevcut
        val a = Intent(Intent.ACTION_VIEW, Uri.parse("acestream://$id")).apply {
            // Probe A always has a package: the detected one or the phone engine package. The
            // detected package is not passed through `isWuffy` here, unlike in `launch`.
            setPackage(engine ?: PHONE_ENGINE_PACKAGE)
        }
        probe(pm, sb, "A mevcut", a)
        // B) paketsiz
        val b = Intent(Intent.ACTION_VIEW, Uri.parse("acestream://$id"))
        probe(pm, sb, "B paketsiz", b)
        // C) modern
        val c = Intent("org.acestream.action.start_content", Uri.parse("acestream:?content_id=$id"))
        // Probe C carries neither the player extra nor NEW_TASK. Flags do not affect this
        // resolution-only probe.
        probe(pm, sb, "C modern", c)

        AceStreamManager.i("=== DENEME bitti (A=eski+paket, B=eski paketsiz, C=modern start_content) ===")
        // The returned text holds the header plus one line per probe, in the order A, B, C.
        return sb.toString()
    }

    /**
     * Each probe lists handlers as package/class and also records the single `resolveActivity`
     * pick; errors collapse to an empty list or null.
     */
    private fun probe(pm: PackageManager, sb: StringBuilder, label: String, intent: Intent) {
        val handlers = try {
            pm.queryIntentActivities(intent, 0)
        } catch (_: Exception) { emptyList() }
            .mapNotNull { it.activityInfo?.let { ai -> "${ai.packageName}/${ai.name}" } }
        val resolved = try { intent.resolveActivity(pm) } catch (_: Exception) { null }
        val line = "[$label] action=${intent.action} data=${intent.dataString} pkg=${intent.`package` ?: "—"} " +
            "→ resolve=${resolved?.flattenToShortString() ?: "null"} | handlers(${handlers.size})=${handlers.ifEmpty { "[]" }}"
        AceStreamManager.i(line)
        sb.appendLine(line)
    }

    /**
     * MİNİMAL BAŞLATICI. URL'yi OLDUĞU gibi (ham, paketsiz) ACTION_VIEW + NEW_TASK ile açar.
     * Çözümlenirse başlatır; raporu döker: çözümlenen activity/package var mı,
     * yoksa başlatma mı reddedildi.
     */
    fun launchMinimal(context: Context, url: String): String {
        // The URL is used exactly as given, with no package, MIME type or parsing.
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // When several apps match and none is the default, the platform may resolve to its chooser
        // component, so this can differ from the handler list.
        val resolved = try { intent.resolveActivity(pm) } catch (e: Exception) { null }
        val handlers = try {
            pm.queryIntentActivities(intent, 0)
                .mapNotNull { it.activityInfo?.let { ai -> "${ai.packageName}/${ai.name}" } }
        } catch (_: Exception) { emptyList() }

        val sb = StringBuilder("=== MİNİMAL BAŞLATICI (ham URL, paketsiz, sezgisiz) ===\n")
        sb.appendLine("URL=$url")
        sb.appendLine("Resolved Activity: ${resolved?.flattenToShortString() ?: "null"}")
        sb.appendLine("Package: ${resolved?.packageName ?: "—"}")
        sb.appendLine("Component: ${resolved?.className ?: "—"}")
        sb.appendLine("Handlers(${handlers.size}): ${handlers.ifEmpty { "[]" }}")
        AceStreamManager.i("MİNİMAL: URL=$url → resolve=${resolved?.flattenToShortString() ?: "null"} handlers=$handlers")

        // Only a null resolution prevents the start. Stubs and excluded forks are not filtered on
        // this path, unlike `tryStart`.
        val result = if (resolved == null) {
            "Result: ÇÖZÜLEMEDİ (bu URL'i açabilen uygulama yok → startActivity denenmedi)"
        } else {
            try {
                context.startActivity(intent)
                "Result: BAŞLATILDI → ${resolved.flattenToShortString()}"
            } catch (e: Exception) {
                "Result: HATA (${e.javaClass.simpleName}: ${e.message})"
            }
        }
        // The outcome line is added both to the returned report and to the log.
        sb.appendLine(result)
        AceStreamManager.i("MİNİMAL $result")
        return sb.toString()
    }

    /**
     * `Success` means an intent was handed to startActivity, not that playback was confirmed.
     * `EngineNotInstalled` lets callers offer `openInstallPage`.
     */
    sealed class Result {
        object Success : Result()
        /** Motor kurulu değil (paket yok). */
        object EngineNotInstalled : Result()
        /**
         * `reason` is short user-facing text; the detailed diagnosis is kept separately in
         * `AceStreamManager.lastError`.
         */
        data class Failed(val reason: String) : Result()
    }
}
