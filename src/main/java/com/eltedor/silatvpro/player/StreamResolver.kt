package com.eltedor.silatvpro.player

import android.net.Uri
import android.util.Log
import com.eltedor.silatvpro.security.SensitiveDataRedactor
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Akış (stream) URL'lerini TEK NOKTADA çözümleyen hafif çözümleyici.
 *
 * Kısa bir GET isteğiyle URL'nin ne döndürdüğüne bakılır:
 *   - geçerli HLS/DASH/SS manifesti ya da medya → mime bilgisiyle Playable
 *   - HTML / hata / giriş sayfası → açıklamalı NotPlayable
 *   - yoklama sırasında zaman aşımı veya başka hata → Unknown (oynatma yine denenir)
 */
object StreamResolver {

    sealed class Result {
        data class Playable(val info: StreamInfo) : Result()
        /**
         * Kaynak medya DEĞİL (HTML/hata sayfası). [kind] = sınıflandırıcı
         * (varsayılan "SERVER").
         */
        data class NotPlayable(val reason: String, val kind: String = "SERVER") : Result()
        /**
         * Sınıflandırma yapılamadı (ör. yoklama sırasında zaman aşımı) —
         * oynatma yine denenir.
         */
        data class Unknown(val info: StreamInfo) : Result()
    }

    /**
     * [kind]: FORMAT ("HLS","DASH","MP4","MKV","TS","SS"...), [mimeType]
     * MediaItem için mime türü (null → belirtilmez).
     */
    data class StreamInfo(val url: String, val mimeType: String?, val kind: String)

    private const val TAG = "SilaStream"

    /** URL'den (yol ve sorgu dizgesi) format tahmini; bilinmiyorsa "OTHER". */
    fun kindFromUrl(url: String): String {
        // If parsing fails, the whole lowercased URL stands in for the path. Query checks like
        // "format=m3u8" always use the full URL.
        val lc = url.lowercase()
        val path = try {
            Uri.parse(url).path?.lowercase() ?: ""
        } catch (_: Exception) { lc }
        return when {
            path.endsWith(".m3u8") || path.endsWith(".m3u") ||
                lc.contains(".m3u8") || lc.contains("format=m3u8") || lc.contains("type=hls") -> "HLS"
            path.endsWith(".mpd") || lc.contains(".mpd") ||
                lc.contains("format=mpd") || lc.contains("type=dash") -> "DASH"
            // Any path ending in "/manifest" is treated as Smooth Streaming.
            path.endsWith(".ism") || path.endsWith(".isml") ||
                path.contains(".ism/") || path.endsWith("/manifest") ||
                lc.contains(".ism/manifest") || lc.contains("format=ss") -> "SS"
            path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".mov") -> "MP4"
            path.endsWith(".mkv") || path.endsWith(".webm") -> "MKV"
            path.endsWith(".ts") || path.endsWith(".m2ts") || path.endsWith(".mts") ||
                path.endsWith(".mpegts") -> "TS"
            else -> "OTHER"
        }
    }

    /**
     * KANIT-TABANLI format tespiti. Girdi: [first] yanıtın İLK BAYTLARI.
     * Manifest imzaları konteyner bayt başlıklarından önce denetlenir: örn.
     * dosya .mp4 ama gövde "#EXTM3U" ile başlıyorsa HLS'dir.
     * Boş gövdede ya da sınıflandırılamazsa null döner.
     */
    fun kindFromBody(first: String): String? {
        // A blank body gives null. The format then comes from the Content-Type or the URL.
        if (first.isBlank()) return null
        // Only the BOM and whitespace are trimmed for the prefix checks. The "ftyp" check uses the
        // untrimmed text, because that box name sits at byte offset 4 of an MP4.
        val t = first.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        val lc = t.lowercase()
        return when {
            // The marker may appear anywhere in the first chunk, not only at its start.
            lc.startsWith("#extm3u") || lc.contains("#extm3u") -> "HLS"
            lc.contains("<mpd") -> "DASH"
            lc.contains("<smoothstreamingmedia") -> "SS"
            // HTML / web sayfası — manifest değil; dosya uzantısı ne derse
            // desin, oynatıcıya verilemez.
            lc.startsWith("<!doctype html") || lc.startsWith("<html") ||
                lc.contains("<html") || lc.contains("<head") ||
                lc.contains("cloudflare") || lc.contains("access denied") ||
                lc.contains("login required") ||
                (lc.contains("403") && lc.contains("forbidden")) ||
                (lc.contains("404") && lc.contains("not found")) ||
                (lc.contains("500") && lc.contains("internal server error")) -> "HTML"
            // ISO-BMFF konteyneri: gövdede "ftyp" kutusu
            first.contains("ftyp") -> "MP4"
            t.startsWith("FLV") -> "FLV"
            // Ogg / RIFF (AVI)
            t.startsWith("OggS") -> "OGG"
            // "AVI" only needs to appear somewhere in the chunk after a leading "RIFF".
            t.startsWith("RIFF") && first.contains("AVI") -> "AVI"
            else -> null
        }
    }

    /**
     * Content-Type üst-tipinden format. HTML/text türleri ve tanınmayan
     * tipler (düz text/plain gibi) null döner.
     */
    fun kindFromContentType(contentType: String?): String? {
        if (contentType == null) return null
        // Parameters are dropped. For example, "application/vnd.apple.mpegURL; charset=UTF-8"
        // gives HLS.
        val ct = contentType.lowercase().substringBefore(';').trim()
        return when (ct) {
            "application/x-mpegurl", "application/vnd.apple.mpegurl",
            "audio/x-mpegurl", "audio/mpegurl" -> "HLS"
            "application/dash+xml" -> "DASH"
            "application/vnd.ms-sstr+xml" -> "SS"
            "video/mp4", "audio/mp4", "video/quicktime",
            "application/mp4" -> "MP4"
            "video/x-matroska", "video/webm", "audio/webm" -> "MKV"
            "video/mp2t", "video/mpeg", "video/ts" -> "TS"
            "video/x-msvideo", "video/avi", "video/msvideo" -> "AVI"
            "video/x-flv", "video/flv" -> "FLV"
            "application/ogg", "audio/ogg", "video/ogg" -> "OGG"
            else -> null
        }
    }

    /** Yoklama isteğinin bağlantı/okuma zaman aşımı (saniye). */
    private const val PROBE_TIMEOUT_SEC = 6L

    /** URL'de geçtiğinde medya sayılan uzantılar. */
    private val MEDIA_EXTS = listOf(
        ".m3u8", ".mpd", ".mp4", ".mkv", ".ts", ".m4v", ".webm", ".mov", ".avi"
    )

    /**
     * This is a plain substring match anywhere in the URL, so it includes the host and query, as
     * in "?file=a.mp4".
     */
    internal fun looksLikeMediaUrl(url: String): Boolean {
        val lc = url.lowercase()
        return MEDIA_EXTS.any { lc.contains(it) }
    }

    /**
     * URL'yi kısa bir GET isteğiyle yoklar ve sınıflandırır. Yoklama hata
     * verirse Unknown döner; oynatıcı yine oynatmayı dener.
     */
    suspend fun resolve(rawUrl: String, httpHeaders: Map<String, String>? = null): Result = withContext(Dispatchers.IO) {
        // Only spaces are escaped, so a pasted URL such as "a b.m3u8" parses. Every other
        // character is kept as it is.
        val raw = rawUrl.trim().replace(" ", "%20")
        // A URL with no scheme gives null here. It then takes the non-HTTP branch below and is
        // never probed.
        val scheme = try { android.net.Uri.parse(raw)?.scheme?.lowercase() } catch (_: Exception) { null }
        val kindFromExt = kindFromUrl(raw)

        // Yalnız HTTP/HTTPS çözümlenir. file:// / content:// vb. yerel içerik
        // ağ yordamına hiç girmez.
        if (scheme != "http" && scheme != "https") {
            // Local or unknown schemes are never fetched. They are always Playable, using only the
            // guess from the URL.
            return@withContext Result.Playable(StreamInfo(raw, mimeFor(kindFromExt), kindFromExt))
        }

        try {
            // Connect and read each allow 6 s, and the whole call allows 10 s. A timeout on the
            // whole call may surface as another exception type, but both catch blocks return the
            // same Unknown.
            val client = OkHttpClient.Builder()
                .connectTimeout(PROBE_TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(PROBE_TIMEOUT_SEC, TimeUnit.SECONDS)
                .callTimeout(10L, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
            // İsteğe çağıranın başlıklarını aktar; User-Agent ayrıca ayarlanır,
            // boş değerli başlıklar atlanır.
            val req = Request.Builder().url(raw).get().apply {
                // UA: başlıklarda yoksa ya da boşsa varsayılan TV UA.
                val ua = httpHeaders?.entries?.firstOrNull { it.key.equals("User-Agent", true) }?.value
                    ?.takeIf { it.isNotBlank() } ?: "Mozilla/5.0 (Android TV) SilaTV/3.0"
                // Request.Builder.header() replaces any earlier value. Map keys that differ only
                // in case therefore leave one value, the last one iterated.
                header("User-Agent", ua)
                httpHeaders?.forEach { (k, v) ->
                    if (!k.equals("User-Agent", true) && v.isNotBlank()) header(k, v)
                }
            }.build()
            client.newCall(req).execute().use { resp ->
                val finalUrl = resp.request.url.toString()
                // The raw header wins over the body's parsed media type. It may still carry
                // parameters such as "; charset=".
                val ct = resp.header("Content-Type") ?: resp.body?.contentType()?.toString()

                // İçerik sınıflandırması için gövdenin ilk en fazla 1024 baytını oku;
                // okuma hatası yok sayılır.
                var first = ""
                // A single read() may return fewer than 1024 bytes, and only that one chunk is
                // inspected. Binary bytes become replacement characters, but ASCII markers like
                // "ftyp" or "#EXTM3U" survive the decoding.
                try {                 val arr = ByteArray(1024)
                val r = resp.body?.byteStream()?.read(arr) ?: -1
                if (r > 0) first = String(arr, 0, r, Charsets.UTF_8) } catch (_: Exception) {}

                val kMagic = kindFromBody(first)
                val kCt    = kindFromContentType(ct)

                // Nihai (yönlendirme sonrası) URL medya uzantısı içeriyorsa
                // HTML reddi uygulanmaz.
                val urlLooksMedia = looksLikeMediaUrl(finalUrl)

                // Both URLs are passed through the redactor before they are logged.
                Log.i(TAG, "resolve: ${SensitiveDataRedactor.url(raw)} → final=${SensitiveDataRedactor.url(finalUrl)} code=${resp.code} ct=$ct " +
                    "bodyKind=$kMagic ctKind=$kCt")

                // ── HTML / video değil ──
                // HTML işareti varsa ve URL medya gibi görünmüyorsa reddedilir.
                val definitelyHtml = kMagic == "HTML" || (kMagic == null && isHtmlLike(ct)) || bodyLooksLikeLogin(first)
                // A media-looking final URL overrides every HTML sign. For example, a login page
                // served at ".../clip.mp4" is still returned as Playable.
                if (!urlLooksMedia && definitelyHtml) {
                    Log.w(TAG, "resolve: HTML/sunucu sayfası (video değil) — code=${resp.code} ct=$ct")
                    return@withContext Result.NotPlayable(htmlServerReason(first, ct, resp.code))
                }

                // ── HTTP hata yanıtı ──
                if (!resp.isSuccessful) {
                    Log.w(TAG, "resolve: HTTP hata yanıtı — code=${resp.code} ct=$ct")
                    return@withContext Result.NotPlayable(
                        "Sunucu hata yanıtı döndürdü (HTTP ${resp.code})" +
                            (if (ct != null) " · Content-Type: $ct" else "")
                    )
                }

                // NİHAİ KARAR: gövde bayt işaretleri > Content-Type > URL uzantısı.
                // Nihai URL'nin uzantısı bilinmiyorsa ilk URL'ninki kullanılır.
                val kind = when {
                    // An HTML body signature never picks the format. It falls through to the
                    // Content-Type, which is null for text/html, and then to the URL guess.
                    kMagic != null && kMagic != "HTML" -> kMagic
                    kCt    != null                     -> kCt
                    else -> {
                        val ext = kindFromUrl(finalUrl)
                        // A redirect target with no recognised extension falls back to the guess
                        // from the URL before the redirect.
                        if (ext != "OTHER") ext else kindFromExt
                    }
                }

                // Playable carries the URL after redirects. Unknown and the non-HTTP result carry
                // the trimmed original URL.
                Result.Playable(StreamInfo(finalUrl, mimeFor(kind), kind))
            }
        } catch (e: SocketTimeoutException) {
            // Yoklama sırasında zaman aşımı: oynatıcı yine deneyecek.
            Log.w(TAG, "resolve: timeout → oynatma yine denenecek (Unknown): ${SensitiveDataRedactor.url(raw)}")
            Result.Unknown(StreamInfo(raw, mimeFor(kindFromExt), kindFromExt))
        } catch (e: Exception) {
            // Diğer yoklama hataları (DNS, ağ, SSL, okuma vb.): sınıflandırılamadı,
            // oynatıcı yine dener.
            Log.w(TAG, "resolve: ikincil tespit hata (${e.javaClass.simpleName}) → Unknown: ${SensitiveDataRedactor.url(raw)}")
            Result.Unknown(StreamInfo(raw, mimeFor(kindFromExt), kindFromExt))
        }
    }

    /**
     * Content-Type HTML ya da düz metin mi (text/html, application/xhtml,
     * text/plain).
     */
    internal fun isHtmlLike(contentType: String?): Boolean {
        // text/plain counts as HTML-like here, so a text/plain response is rejected unless the URL
        // or the body signature looks like media.
        if (contentType == null) return false
        val ct = contentType.lowercase()
        return ct.startsWith("text/html") || ct.startsWith("application/xhtml") || ct.startsWith("text/plain")
    }

    /** Gövde bir HTML sayfası ya da giriş formu gibi görünüyor mu. */
    internal fun bodyLooksLikeLogin(first: String): Boolean {
        val lc = first.lowercase()
        // A form only counts as a login page when it also mentions password, login or sign in.
        return lc.contains("<!doctype html") || lc.contains("<html") || lc.contains("<head") ||
            (lc.contains("<form") && (lc.contains("password") || lc.contains("login") || lc.contains("sign in")))
    }

    /** HTML yanıtı için kullanıcıya gösterilecek açıklama. */
    internal fun htmlServerReason(first: String, contentType: String?, httpCode: Int): String {
        // The first matching branch wins. A 404 page that mentions Cloudflare is labelled as a
        // Cloudflare page.
        val tag = when {
            first.lowercase().contains("cloudflare") -> "Cloudflare koruma/challenge sayfası"
            first.lowercase().contains("access denied") -> "Erişim reddedildi (Access Denied)"
            first.lowercase().contains("login required") || first.lowercase().contains("sign in") || (first.lowercase().contains("<form") && first.lowercase().contains("password")) -> "Oturum açma gerekli (Login Required)"
            httpCode == 403 || first.lowercase().contains("forbidden") -> "403 Forbidden (erişim engellendi)"
            httpCode == 404 || first.lowercase().contains("not found") -> "404 Not Found (bağlantı yok ya da kaldırılmış)"
            httpCode == 500 || first.lowercase().contains("internal server error") -> "500 Internal Server Error"
            else -> "HTML sayfası"
        }
        // Non-positive codes are left out, so only the label appears in parentheses.
        return "URL video yerine bir HTML SAYFASI döndürdü" +
            (if (httpCode > 0) " (HTTP $httpCode · $tag)" else " ($tag)") +
            (if (contentType != null) " · Content-Type: $contentType" else "") +
            ". Bu bir SUNUCU yanıtıdır (desteklenmeyen medya konteyneri DEĞİL); " +
            "bağlantı geçersiz/süresi dolmuş olabilir ya da oturum/izin gerekiyor olabilir."
    }

    /** Sınıflandırma → ExoPlayer MediaItem mime-type çifti. */
    fun mimeFor(kind: String): String? = when (kind) {
        "HLS"  -> "application/x-mpegURL"
        "DASH" -> "application/dash+xml"
        "SS"   -> "application/vnd.ms-sstr+xml"
        // MP4/MKV/TS/OTHER ExoPlayer'ın container algılayıcısına bırakılır.
        else   -> null
    }
}
