package com.eltedor.silatvpro.provider

import java.io.IOException
import java.net.URI
import java.util.Locale

/**
 * Centralized "does this URL look like a VALID, playable stream?" logic.
 *
 * BUG GUARDS implemented here (one number appears above the check it gates):
 *   1) Only `https` URLs are ever probed/accepted — plain http is rejected before
 *      any network call, and a redirect that leaves https is rejected too.
 *   2) A page/HTML body is never treated as a stream, whether the Content-Type
 *      or the first bytes reveal it.
 *   3) Content-Type → kind mapping is only consulted when the magic bytes did
 *      not identify the stream; it can only lead to a `Playable` result.
 *   4) A connection/read failure (`IOException`) is reported as `Unknown`, never
 *      `Playable`.
 *
 * The network access goes through the given [HttpFetcher].
 */
object StreamValidator {

    private const val PROBE_BYTES = 4096

    sealed class ProbeResult {
        /** Verified, https, and the body/headers clearly identify a playable stream. */
        data class Playable(val kind: StreamKind, val finalUrl: String) : ProbeResult()

        /** Definitively not a playable stream (wrong scheme, dead, html, etc). */
        data class NotPlayable(val reason: String) : ProbeResult()

        /** Could not determine (e.g. a network error during probing). Never promoted to Playable. */
        data class Unknown(val reason: String) : ProbeResult()
    }

    fun isHttps(url: String): Boolean {
        return try {
            val uri = URI(url.trim())
            uri.scheme?.equals("https", ignoreCase = true) == true && !uri.host.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    fun kindFromUrl(url: String): StreamKind? {
        return try {
            val path = URI(url.trim()).path.orEmpty()
            kindFromPath(path)
        } catch (_: Exception) {
            null
        }
    }

    fun kindFromPath(path: String): StreamKind? {
        val p = path.lowercase()
        return when {
            p.endsWith(".m3u8") -> StreamKind.HLS
            p.endsWith(".mpd") -> StreamKind.DASH
            p.endsWith(".mp4") || p.endsWith(".m4v") -> StreamKind.MP4
            p.endsWith(".webm") -> StreamKind.WEBM
            p.endsWith(".mkv") -> StreamKind.MKV
            else -> null
        }
    }

    /**
     * Maps a Content-Type (with any `; charset=...` suffix stripped) to a
     * [StreamKind]. Compared against an exact allowed set — `contains`-based
     * matching would wrongly accept look-alikes such as
     * `text/html; x=vnd.apple.mpegurl`.
     */
    fun kindFromContentType(contentType: String?): StreamKind? {
        val base = contentType?.substringBefore(';')?.trim()?.lowercase() ?: return null
        return when (base) {
            "application/vnd.apple.mpegurl", "application/x-mpegurl",
            "audio/mpegurl", "audio/x-mpegurl" -> StreamKind.HLS
            "application/dash+xml" -> StreamKind.DASH
            "video/mp4", "application/mp4" -> StreamKind.MP4
            "video/webm" -> StreamKind.WEBM
            "video/x-matroska" -> StreamKind.MKV
            else -> null
        }
    }

    /** Magic-byte sniffing for containers where the server may not advertise a useful type. */
    fun kindFromBytes(bytes: ByteArray): StreamKind? {
        return when {
            bytes.size >= 12 &&
                bytes[4] == 'f'.code.toByte() && bytes[5] == 't'.code.toByte() &&
                bytes[6] == 'y'.code.toByte() && bytes[7] == 'p'.code.toByte() -> StreamKind.MP4
            bytes.size >= 4 &&
                bytes[0] == 0x1A.toByte() && bytes[1] == 0x45.toByte() &&
                bytes[2] == 0xDF.toByte() && bytes[3] == 0xA3.toByte() -> {
                // Matroska EBML header present; only the first 64 bytes are
                // inspected to tell WebM from plain Matroska.
                val header = String(bytes, 0, minOf(bytes.size, 64), Charsets.ISO_8859_1)
                    .lowercase()
                if ("webm" in header) StreamKind.WEBM else StreamKind.MKV
            }
            else -> {
                val head = headText(bytes, 1024).trimStart()
                when {
                    // Anchored to the start of the body; only leading whitespace is forgiven.
                    head.startsWith("#EXTM3U", ignoreCase = true) -> StreamKind.HLS
                    head.startsWith("<") && head.contains("<MPD", ignoreCase = true) -> StreamKind.DASH
                    else -> null
                }
            }
        }
    }

    /** Guard #2: a page body must never be classified as a playable stream. */
    fun looksLikeHtml(contentType: String?, bytes: ByteArray): Boolean {
        val ct = contentType?.lowercase() ?: ""
        if (ct.startsWith("text/html") || ct.startsWith("application/xhtml")) return true
        val head = headText(bytes, 512).trimStart().lowercase()
        return head.startsWith("<!doctype html") || head.startsWith("<html") ||
            head.startsWith("<head") || head.startsWith("<body")
    }

    /**
     * Probes a URL's actual bytes and returns a verified verdict. A GET with
     * `Range: bytes=0-<N>` retrieves the beginning without streaming the whole
     * file. Any IO/network error is `Unknown` (guard #4), never `Playable`.
     */
    fun probe(fetcher: HttpFetcher, url: String): ProbeResult {
        if (!isHttps(url)) {
            return ProbeResult.NotPlayable("Yalnızca https bağlantıları kabul edilir.") // guard #1
        }
        val response = try {
            fetcher.get(url, headers = mapOf("Range" to "bytes=0-${PROBE_BYTES - 1}"), maxBytes = PROBE_BYTES)
        } catch (e: IOException) {
            return ProbeResult.Unknown("Ağ hatası (${e.javaClass.simpleName}).") // guard #4
        }
        val code = response.code
        // Only a 200 (or 206 partial-content for a Range request that honoured it)
        // counts as "reachable"; every other status stops here without sniffing the body.
        if (code != 200 && code != 206) {
            if (code == 404 || code == 410) {
                // Definitively gone.
                return ProbeResult.NotPlayable("Bağlantı yok ya da kaldırılmış (HTTP $code).")
            }
            return ProbeResult.Unknown("HTTP ${response.code}")
        }
        // Guard #1, second half: an https request can still redirect to a
        // non-https target, so the final URL is checked as well.
        if (!isHttps(response.finalUrl)) {
            return ProbeResult.NotPlayable("Yönlendirme https dışına çıktı.")
        }
        if (looksLikeHtml(response.contentType, response.body)) { // guard #2
            return ProbeResult.NotPlayable("Adres video yerine bir HTML sayfası döndürdü (doğrudan akış değil).")
        }
        val kind = kindFromBytes(response.body)
            ?: kindFromContentType(response.contentType) // guard #3 (promote only)
        return if (kind != null) ProbeResult.Playable(kind, response.finalUrl) else ProbeResult.Unknown("Akış türü tanınamadı.")
    }

    private fun headText(bytes: ByteArray, max: Int): String =
        String(bytes, 0, minOf(bytes.size, max), Charsets.ISO_8859_1)
}
