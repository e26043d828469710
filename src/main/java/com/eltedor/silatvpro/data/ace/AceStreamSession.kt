/*
 * AceStreamSession is a singleton that manages one playback session at a time against a local
 * engine reached over HTTP on 127.0.0.1. openStream first calls stopCurrentSession, which cancels
 * event polling and sends method=stop to the stored command_url. It then asks getstream for JSON
 * under a fresh pid, first with idKey and then with an older key. It keeps command_url and
 * stat_url from the first response that has a playback_url; if neither attempt has one, it returns
 * a plain getstream URL instead. All shared state lives in @Volatile fields, and the open and gate
 * counters appear only in log lines.
 */
package com.eltedor.silatvpro.data.ace

import android.os.SystemClock
import com.eltedor.silatvpro.data.AceStreamManager
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * AceStream motoru oturum/yaşam-döngüsü koordinatörü + aktif command_url state'i.
 *
 * getstream/stop uçlarını ve komut URL'ini sahiplenir. Log satırları
 * AceStreamManager üzerinden ([Ace][*] önekleriyle). Tanılama logları
 * DEBUG_LOGS arkasında kalır.
 */
object AceStreamSession {

    // ---- Aktif oturum state'i ----
    @Volatile private var currentCommandUrl: String? = null
    /**
     * This is set only by a successful openStream and cleared by reset or by an openStream that
     * falls back. stopCurrentSession leaves it as it is.
     */
    @Volatile var currentStatUrl: String? = null
        private set

    // ---- Açılış/500 korelasyonu telemetri state'i ----
    @Volatile private var successfulOpenCount: Int = 0   // başarılı açılışlar (toplam)
    /**
     * Incremented on each successful openStream and zeroed when the polling loop sees
     * download_stopped, so it counts opens since the last such event.
     */
    @Volatile private var opensSinceLastGate: Int = 0    // son ödül kapısından beri açılış sayacı
    /**
     * Set once, on the first successful open, from elapsedRealtime; 0 means no stream has opened
     * yet, and the gate log then prints -1.
     */
    @Volatile private var firstStreamAtMs: Long = 0L     // ilk başarılı stream anı
    /**
     * Overwritten on every successful open; the download_stopped branch subtracts it from the
     * current time to log how long this stream ran.
     */
    @Volatile private var currentStreamStartedAtMs: Long = 0L
    /**
     * Written by stopCurrentSession just before the stop request and zeroed by reset. openStream
     * reads it to log the gap between the stop and the new getstream.
     */
    @Volatile private var lastStopRequestAtMs: Long = 0L // son stop isteğinin başlangıcı

    // Tanılama loglarını açar/kapatır (bkz. debugInfo/debugWarn).
    @JvmField var DEBUG_LOGS: Boolean = true

    // ---- Olay (event_url) dinleme state'i ----
    private val eventScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The polling coroutine. eventCall is kept next to it because cancelling the job does not
     * interrupt a blocking execute(); only cancelling the Call does.
     */
    @Volatile private var eventJob: Job? = null
    /**
     * The in-flight long-poll request, published by the loop so that stopEventPolling can abort it
     * from another thread.
     */
    @Volatile private var eventCall: Call? = null

    /**
     * Benzersiz oturum kimliği üretir.
     *
     * FORMAT: "silatv-" + UUID hex 16 karakter (toplam 23)
     * önek  : sabit (loglarda kaynak tanımlamak için)
     */
    private fun newPid(): String =
        "silatv-" + UUID.randomUUID().toString().replace("-", "").take(16)

    // ---- Tanılama logları ----
    private fun debugInfo(msg: String) { if (DEBUG_LOGS) AceStreamManager.i(msg) }

    // DEBUG_LOGS arkasında kalan yapısal anomali sinyalleri.
    private fun debugWarn(msg: String) { if (DEBUG_LOGS) AceStreamManager.w(msg) }

    /**
     * A new client is built for every request. callTimeout caps the whole exchange 5 s past the
     * read timeout, so client(65) gives up after at most 70 s and client(5) after 10 s.
     */
    private fun client(readSec: Long): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(readSec, TimeUnit.SECONDS)
            .callTimeout(readSec + 5, TimeUnit.SECONDS)
            .build()

    /** Hata ayıklama: uzun metni/JSON'u loglamak için kırpar (sınırlı uzunlukla). */
    private fun snippet(s: String?, max: Int = 700): String {
        // Null and blank inputs get distinct markers, so logs can tell a missing body from an
        // empty one.
        if (s == null) return "<null>"
        if (s.isBlank()) return "<boş>"
        // With max = 700, a 1000-character body is logged as its first 700 characters plus "…(+300
        // bytes)"; the count is of characters dropped.
        return if (s.length <= max) s else "${s.take(max)}…(+${s.length - max} bytes)"
    }

    // ================================================================
    // Olay (event_url) dinleme
    // ================================================================

    /** Olay dinlemeyi durdurur ve command_url/stat_url/lastStop state'ini temizler. */
    internal fun reset() {
        // Polling is stopped before the URLs are cleared. Unlike stopCurrentSession, this sends
        // nothing to the engine and only drops local state.
        stopEventPolling()
        currentCommandUrl = null
        currentStatUrl = null
        // Zeroing this makes the next openStream log "önceki stop yok" instead of a gap measured
        // from an older stop.
        lastStopRequestAtMs = 0L
        AceStreamManager.i("[Ace] session reset (currentCommandUrl + stat + lastStop temizlendi)")
    }

    /**
     * Mevcut command_url varsa ?method=stop çağırır ve null'a çeker.
     */
    suspend fun stopCurrentSession() {
        // The whole body runs on IO because execute() blocks the thread.
        withContext(Dispatchers.IO) {
            stopEventPolling()
            val url = currentCommandUrl
            AceStreamManager.i("[Ace][STOP] mevcut command_url = ${url ?: "YOK (durdurulacak oturum yok)"}")
            // With no command_url, no request is sent and lastStopRequestAtMs keeps its old value.
            if (url == null) return@withContext
            // The field is cleared before the request, so a failed or slow stop still leaves no
            // session recorded, and a second caller finds null.
            currentCommandUrl = null
            // The query is appended with '?', so command_url is used as a bare path.
            val stopUrl = "$url?method=stop"
            lastStopRequestAtMs = SystemClock.elapsedRealtime()
            AceStreamManager.i("[Ace][STOP] istek URL = $stopUrl (t=${lastStopRequestAtMs} ms)")
            try {
                client(5).newCall(Request.Builder().url(stopUrl).build()).execute().use { resp ->
                    val code = resp.code
                    // This placeholder stays in the log if reading the body throws.
                    var body: String? = "<gövde okunamadı>"
                    try {
                        body = resp.body?.string()
                    } catch (ignored: Throwable) {
                    }
                    AceStreamManager.i("[Ace][STOP] yanıt HTTP $code")
                    AceStreamManager.i("[Ace][STOP] yanıt gövdesi = ${snippet(body)}")
                    // A non-200 stop is only logged; there is no retry, and the session state is
                    // already cleared.
                    if (code != 200) {
                        AceStreamManager.w("[Ace][STOP] DİKKAT: stop HTTP $code (200 değil) → engine hata gövdesi yukarıda")
                    }
                }
            } catch (e: Throwable) {
                // Every failure is swallowed, so openStream always goes on to its getstream
                // attempts.
                AceStreamManager.w("[Ace][STOP] hata (yut, durum zaten temiz): ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /**
     * event_url'i long-polling döngüsüyle dinler; her yanıtı loglar.
     * download_stopped, 200 dışı kod, boş/JSON olmayan yanıt veya istek hatasında dinleme biter.
     */
    private fun startEventPolling(eventUrl: String, pid: String) {
        // Only the previous job is cancelled here; stopEventPolling is the path that also aborts
        // its in-flight call.
        eventJob?.cancel()
        eventJob = eventScope.launch {
            AceStreamManager.i("[Ace][EVT] olay dinleme başladı (pid=$pid): $eventUrl")
            try {
                while (isActive) {
                    // Read timeout 65 s and call timeout 70 s set the long-poll window for one
                    // request.
                    val call = client(65).newCall(Request.Builder().url(eventUrl).build())
                    // Published before execute() so that a concurrent stopEventPolling can cancel
                    // this exact call.
                    eventCall = call
                    // The body is null if reading it fails, which the blank check below treats as
                    // an empty reply.
                    val (code, body) = try {
                        call.execute().use { resp ->
                            resp.code to runCatching { resp.body?.string() }.getOrNull()
                        }
                    } catch (e: InterruptedIOException) {
                        // callTimeout — event yok; döngü yeniden kurar.
                        // Kapanırken cancel() da bunu üretir → isActive false, döngüden çıkılır.
                        if (isActive) continue
                        // A SocketTimeoutException from the read timeout is also an
                        // InterruptedIOException. While the job is active, the loop reconnects;
                        // otherwise it exits quietly.
                        break
                    } catch (e: Throwable) {
                        // The warning is skipped once the job is cancelled, so a cancel-induced
                        // error is not reported as a failure.
                        if (isActive) {
                            AceStreamManager.w("[Ace][EVT] istek hatası → dinleme sonu: ${e.javaClass.simpleName}: ${e.message}")
                        }
                        break
                    }
                    AceStreamManager.i("[Ace][EVT] event_url yanıt HTTP $code; gövde = ${snippet(body)}")
                    // Gövde kırpılmadan loglanır.
                    debugInfo("[Ace][EVT][FULL] HTTP $code tam gövde = ${body ?: "<null>"}")
                    // A 200 with an empty body also ends the loop, not only error codes.
                    if (body.isNullOrBlank() || code != 200) {
                        if (code != 200) {
                            AceStreamManager.w("[Ace][EVT] event_url HTTP $code (200 değil) → 500 KAYNAĞI event_url olabilir; dinleme sonu")
                        } else {
                            AceStreamManager.i("[Ace][EVT] boş yanıt → dinleme sonu")
                        }
                        break
                    }
                    // One unparsable reply ends listening rather than being skipped.
                    val json = try {
                        JSONObject(body)
                    } catch (e: Throwable) {
                        AceStreamManager.w("[Ace][EVT] gövde JSON değil (ayrıştırılamadı): ${e.message} → dinleme sonu")
                        break
                    }
                    // A reply without a name keeps the loop polling unless it carries an error;
                    // for example, {} loops again, while {"error":"x"} ends it.
                    val name = json.optString("name", "")
                    if (name.isBlank()) {
                        val err = json.optString("error", "")
                        AceStreamManager.i("[Ace][EVT] olay-dışı yanıt (name yok)" + if (err.isNotBlank()) ", error=$err" else "")
                        if (err.isNotBlank()) break
                        continue
                    }
                    val params = json.optJSONObject("params")
                    AceStreamManager.i("[Ace][EVT] olay = $name; params = ${params?.toString() ?: "{}"}")
                    // Only download_stopped ends the loop among named events; any other event is
                    // logged and polling continues.
                    if (name == "download_stopped") {
                        val reason = params?.optString("reason", "") ?: ""
                        val option = params?.optString("option", "") ?: ""
                        val rSafe = reason.ifBlank { "<yok>" }
                        val oSafe = option.ifBlank { "<yok>" }
                        AceStreamManager.w("[Ace][EVT] download_stopped → pid=$pid reason=$rSafe option=$oSafe")

                        // missing_option only adds extra warnings; the loop ends for every
                        // download_stopped reason.
                        if (reason == "missing_option") {
                            AceStreamManager.w("[Ace][EVT] >>> EKSİK OPTION (Ödül kapısı) <<< pid=$pid option=$option — ücretsiz sürüm izni")

                            AceStreamManager.w("[Ace][GATE→500] pid=$pid missing_option → playback_url artık HTTP 500 dönebilir; ExoPlayer 'InvalidResponseCodeException: Response code: 500' ile EŞLEŞTİR (aynı oturum, ±birkaç sn)")
                        }

                        // Ödül kapısı zamanlaması; kapıdan beri sayacı sıfırlanır.
                        val nowMs = SystemClock.elapsedRealtime()
                        // Both durations are -1 when their start stamp was never set.
                        val sinceFirst = if (firstStreamAtMs > 0L) nowMs - firstStreamAtMs else -1L
                        val streamDur = if (currentStreamStartedAtMs > 0L) nowMs - currentStreamStartedAtMs else -1L
                        debugWarn("[Ace][GATE] ÖDÜL KAPISI — reason=${if (reason.isBlank()) "<yok>" else reason} option=${if (option.isBlank()) "<yok>" else option} | başarılı_stream=$successfulOpenCount (kapıdan beri=$opensSinceLastGate) | ilk-stream'den beri=${sinceFirst}ms | bu stream süresi=${streamDur}ms")
                        // Zeroing here lets the next OPEN_OK log count opens since this event.
                        opensSinceLastGate = 0
                        break
                    }
                }
            } catch (e: Throwable) {
                // Catches anything thrown outside the per-request handlers, such as a JSON access
                // failure.
                AceStreamManager.w("[Ace][EVT] dinleme döngüsü hatası: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Runs on every exit, so a stale call reference is never left for
                // stopEventPolling.
                eventCall = null
            }
            AceStreamManager.i("[Ace][EVT] olay dinleme bitti")
        }
    }

    /** Aktif olay dinlemeyi durdurur (stop çağrılmadan önce ve reset sırasında). */
    internal fun stopEventPolling() {
        // Aborting the call unblocks execute() in the loop; runCatching keeps an exception from
        // cancel() from stopping the cleanup that follows.
        eventCall?.let { runCatching { it.cancel() } }
        eventCall = null
        eventJob?.cancel()
        eventJob = null
    }

    // ================================================================

    /**
     * Kanal değiştirme: stop → json dene → (başarısızsa) fallback.
     *
     * Fallback HER ZAMAN aynı contentId ile üretilir. [idKey] is the query key the id is sent
     * under: "infohash" for an infohash, else "content_id" (and the older "id").
     */
    suspend fun openStream(port: Int, contentId: String, idKey: String = "content_id"): String = withContext(Dispatchers.IO) {
        // Her kanal değişiminde benzersiz PID.
        val pid = newPid()
        AceStreamManager.i("[Ace][OPEN] ==== kanal değişimi başladı ==== pid=$pid (BENZERSİZ) content_id=$contentId port=$port")

        // Önceki stream'in engine tarafını sıfırla (varsa).
        stopCurrentSession()
        // Example: a stop at 10 000 ms and a check at 10 250 ms log 250 ms. The value is -1 when
        // no stop time is recorded.
        val msSinceStop = if (lastStopRequestAtMs > 0L) SystemClock.elapsedRealtime() - lastStopRequestAtMs else -1L
        AceStreamManager.i("[Ace][OPEN] stop → yeni getstream arası geçen süre = ${if (msSinceStop >= 0) "$msSinceStop ms" else "önceki stop yok (ilk kanal)"}")

        // "infohash" is kept as is; any other idKey becomes "id".
        val oldKey = if (idKey == "infohash") idKey else "id"
        // Built before the attempts so that the fallback reuses this call's pid. It has no
        // format=json parameter.
        val fallback = "http://127.0.0.1:$port/ace/getstream?$oldKey=$contentId&pid=$pid"

        // --- Deneme 1: content_id + format=json (parametresiz saf yol). ---
        val j1 = "http://127.0.0.1:$port/ace/getstream?$idKey=$contentId&format=json&pid=$pid"
        // The label passed below is always "content_id", even when idKey is "infohash"; it only
        // appears in logs.
        AceStreamManager.i("[Ace][OPEN] Deneme 1: content_id (NATIVE reward — event parametreleri YOK)")
        var r = getStreamJson("content_id", j1)
        // A second attempt is made only without a playback_url. When idKey is "infohash", oldKey
        // is the same, so j2 equals j1 and the same request is repeated.
        if (r.playbackUrl == null) {
            AceStreamManager.w("[Ace][OPEN] Deneme 1 başarısız (HTTP ${r.code}) → Deneme 2: eski id=")
            // --- Deneme 2: id + format=json (eski yol). ---
            val j2 = "http://127.0.0.1:$port/ace/getstream?$oldKey=$contentId&format=json&pid=$pid"
            r = getStreamJson("id(eski)", j2)
        }

        if (r.playbackUrl != null) {
            // Aktif oturumu kaydet.
            currentCommandUrl = r.cmd
            currentStatUrl = r.statUrl

            // Başarılı açılış sayaçları + stream başlangıç damgası.
            val nowMs = SystemClock.elapsedRealtime()
            // Only the first successful open in the process sets this stamp.
            if (firstStreamAtMs == 0L) firstStreamAtMs = nowMs
            currentStreamStartedAtMs = nowMs
            successfulOpenCount++
            opensSinceLastGate++
            val sinceFirst = nowMs - firstStreamAtMs
            debugInfo("[Ace][M1] OPEN_OK #$successfulOpenCount (kapıdan beri #$opensSinceLastGate) content_id=$contentId pid=$pid ilk-stream'den beri=${sinceFirst}ms mod=parametresiz")

            AceStreamManager.i("[Ace][OPEN] YENİ playback_url = ${r.playbackUrl}")
            AceStreamManager.i("[Ace][OPEN] YENİ command_url = ${r.cmd ?: "<yok>"}")
            AceStreamManager.i("[Ace][OPEN] YENİ event_url = ${r.eventUrl ?: "<yok>"}")
            AceStreamManager.i("[Ace][OPEN] YENİ stat_url = ${r.statUrl ?: "<yok>"}")

            // No polling is started on this path, whether or not event_url is present.
            AceStreamManager.i(
                "[Ace][OPEN] olay dinleme YOK (parametresiz yol veya event_url yok)",
            )

            AceStreamManager.i("[Ace][OPEN] SONUÇ = json BAŞARILI (parametresiz); ExoPlayer'a verilen = playback_url")
            // Only the playback_url is returned; the engine URLs stay in the fields above.
            return@withContext r.playbackUrl
        }

        // --- Fallback (tüm json denemeleri başarısız): yapısal getstream. ---
        currentCommandUrl = null
        // Both URLs are cleared on fallback, so a later stopCurrentSession has nothing to stop.
        currentStatUrl = null
        AceStreamManager.w("[Ace][OPEN] her iki json denemesi de başarısız → FALLBACK; ExoPlayer'a verilen = $fallback")
        // The caller cannot tell this fallback URL from a JSON playback_url except by its shape.
        fallback
    }

    /**
     * code is -1 when the request itself failed. Each URL field is null when absent or blank, and
     * openStream treats playbackUrl == null as failure.
     */
    private data class JsonResult(
        val code: Int,
        val playbackUrl: String?,
        val cmd: String?,
        val eventUrl: String?,
        val statUrl: String?,
    )

    /** getstream?...&format=json çağırır, status ∉ {200} dahil yanıtını günlükler ve tek seferde ayrıştırır. */
    private fun getStreamJson(label: String, url: String): JsonResult {
        AceStreamManager.i("[Ace][GET] ($label) istek URL = $url")
        return try {
            // The body is read in full whatever the status, so error replies are logged too.
            client(30).newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val code = resp.code
                val contentType = resp.header("Content-Type") ?: "<yok>"
                // Each header is destructured as a name/value pair and joined into one log line.
                val allHeaders = resp.headers.joinToString(" | ") { (k, v) -> "$k=$v" }
                // HATA AYIKLAMA: gövdeyi HTTP kodundan bağımsız OLDUĞU GİBİ, kırpmadan oku.
                val body = resp.body?.string()
                AceStreamManager.i("[Ace][GET] ($label) yanıt HTTP $code; Content-Type = $contentType")
                AceStreamManager.i("[Ace][GET] ($label) TÜM başlıklar = $allHeaders")
                AceStreamManager.i("[Ace][GET] ($label) HAM gövde (ayrıştırmadan önce) = ${snippet(body, 1500)}")
                if (code != 200) {
                    AceStreamManager.w("[Ace][GET] ($label) DİKKAT: HTTP $code (200 değil)")
                }
                // A blank body gives a result with only the code, which counts as failure for
                // openStream.
                if (body.isNullOrBlank()) {
                    debugWarn("[Ace][GET][ANOMALY] ($label) HTTP $code gövde BOŞ (normal başarılı yanıt değil)")
                    return@use JsonResult(code, null, null, null, null)
                }
                // Unparsable text is handled the same as a blank body.
                val json = runCatching { JSONObject(body) }.getOrElse {
                    AceStreamManager.w("[Ace][GET] ($label) gövde JSON DEĞİL (ayrıştırılamadı): ${it.message}")
                    debugWarn("[Ace][GET][ANOMALY] ($label) HTTP $code JSON değil → normal başarılı yanıt değil")
                    return@use JsonResult(code, null, null, null, null)
                }
                // Alanlar 'response' nesnesinden okunur; yoksa üst düzey nesne kullanılır.
                val err = json.optString("error", "")  // üst düzey error alanı
                // A JSON null can come back from optString as the text "null", so that text is
                // treated as no error.
                if (err.isNotBlank() && !err.equals("null", ignoreCase = true)) {
                    AceStreamManager.w("[Ace][GET] ($label) JSON 'error' = $err")
                }
                val inner = json.optJSONObject("response")
                // When there is no response object, the fields are read from the top-level object.
                // For example, {"playback_url":"u"} still yields playback "u".
                val obj = inner ?: json
                if (inner == null) {
                    val errSafe = if (err.isBlank()) "<yok>" else err
                    AceStreamManager.w("[Ace][GET] ($label) JSON'da 'response' NESNESİ YOK (response=null olabilir) → error='$errSafe'")
                }
                // A blank playback_url becomes null, so the caller sees a failed attempt.
                val playback = obj.optString("playback_url", "").ifBlank { null }
                // option sinyali: response içinde yoksa üst düzeyde de ara.
                val option = obj.optString("option", "").ifBlank { json.optString("option", "") }
                // Anomali: 200 dışı kod, error ya da option sinyali veya playback_url yok.
                val errNormal = err.isBlank() || err.equals("null", ignoreCase = true)
                val json200NoPlayback = code == 200 && playback == null
                // This check only logs. A 200 reply that carries an option is still returned and
                // used if it has a playback_url.
                if (code != 200 || !errNormal || json200NoPlayback || option.isNotBlank()) {
                    val errSig = if (errNormal) "" else " error='$err'"
                    val optSig = if (option.isNotBlank()) " option='$option'" else ""
                    val pbSig = if (playback == null) " playback_url=YOK" else ""
                    debugWarn("[Ace][GET][ANOMALY] ($label) HTTP $code$errSig$optSig$pbSig")
                }
                // A 200 reply without playback_url still returns code 200 here, yet openStream
                // moves on to the next attempt.
                JsonResult(
                    code = code,
                    playbackUrl = playback,
                    cmd = obj.optString("command_url", "").ifBlank { null },
                    eventUrl = obj.optString("event_url", "").ifBlank { null },
                    statUrl = obj.optString("stat_url", "").ifBlank { null },
                )
            }
        } catch (e: Throwable) {
            // Transport errors such as timeouts or refused connections end up here, and the result
            // carries code -1.
            AceStreamManager.w("[Ace][GET] ($label) HATA: ${e.javaClass.simpleName}: ${e.message}")
            debugWarn("[Ace][GET][ANOMALY] ($label) HTTP isteği başarısız (${e.javaClass.simpleName}) → normal başarılı yanıt değil")
            JsonResult(-1, null, null, null, null)
        }
    }
}
