package com.eltedor.silatvpro.data

import com.eltedor.silatvpro.model.Channel
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * "Yeni Eklenenler" için hızlı sağlık doğrulaması.
 *
 * Küçük bir aday kümesini (≤ MAX_CANDIDATES) GET ile probe eder. Yalnızca iki denemede de
 * kalıcı ölü sinyali (404/410) dönen kanallar HARD_DEAD sayılır; tek bir adayın
 * timeout'u ya da ağ hatası UNKNOWN olarak kalır ve sonuca girmez.
 */
object NewlyAddedVerifier {

    /** Probe başına bağlantı zaman aşımı. */
    private const val CONNECT_TIMEOUT_MS = 3500

    private const val READ_TIMEOUT_MS = 5000

    /** classify çağrısı başına probe edilen en yüksek aday sayısı. */
    private const val MAX_CANDIDATES = 50

    /** İlk HARD_DEAD sonucundan sonra ikinci denemeden önceki bekleme. */
    private const val RETRY_DELAY_MS = 300L

    /** HLS manifest sniff'i için okunan bayt sayısı. */
    private const val SNIFF_BYTES = 4096

    /**
     * Probe sonucu:
     *   HEALTHY      → HTTP 2xx/3xx; HLS adayıysa body `#EXTM3U` ile başlıyor.
     *   HARD_DEAD    → iki denemede de HTTP 404/410.
     *   MALFORMED    → HTTP 2xx/3xx ama HLS adayının body'si `#EXTM3U` ile başlamıyor.
     *   SOFT_BLOCK   → HTTP 401/403.
     *   UNKNOWN      → diğer kodlar, ağ hatası veya timeout; sonuca girmez.
     */
    enum class Verdict { HEALTHY, HARD_DEAD, MALFORMED, SOFT_BLOCK, UNKNOWN }

    /**
     * http/https adaylarını URL bazında (trim edilmiş) dedupe edip probe eder ve UNKNOWN
     * olmayan sonuçları URL → Verdict map'i olarak döndürür.
     */
    suspend fun classify(contextCandidates: List<Channel>): Map<String, Verdict> = withContext(Dispatchers.IO) {
        // The scheme check uses the raw URL, while dedupe and the result keys use the trimmed URL.
        // The first channel seen for a URL wins.
        val candidates = contextCandidates
            .asSequence()
            .filter { it.url.startsWith("http://", ignoreCase = true) || it.url.startsWith("https://", ignoreCase = true) }
            .distinctBy { it.url.trim() }
            .take(MAX_CANDIDATES)
            .toList()
        if (candidates.isEmpty()) return@withContext emptyMap()

        coroutineScope {
            // Up to 50 probes run concurrently on the IO dispatcher. probe catches its own
            // exceptions, so one failing channel does not cancel the others.
            candidates.map { channel ->
                async {
                    val verdict = verdictOf(channel)
                    // The key is trimmed the same way as the dedupe key, so toMap never merges
                    // entries.
                    if (verdict == Verdict.UNKNOWN) null else channel.url.trim() to verdict
                }
            }.awaitAll()
                .filterNotNull()
                .toMap()
        }
    }

    /**
     * Yalnızca HARD_DEAD sonuçlanan URL'leri döndürür.
     */
    suspend fun definitelyDead(contextCandidates: List<Channel>): Set<String> {
        return classify(contextCandidates)
            .filterValues { it == Verdict.HARD_DEAD }
            .keys
    }

    /** En fazla iki deneme; HARD_DEAD dışındaki ilk sonuç hemen döner. */
    private suspend fun verdictOf(channel: Channel): Verdict {
        // This is only ever set to HARD_DEAD, because every other verdict returns at once. So the
        // fallback after the loop yields HARD_DEAD in practice.
        var firstSuspect: Verdict? = null
        repeat(2) { attempt ->
            val verdict = probe(channel)
            when (verdict) {
                Verdict.HEALTHY, Verdict.MALFORMED, Verdict.SOFT_BLOCK, Verdict.UNKNOWN -> return verdict
                Verdict.HARD_DEAD -> {
                    if (firstSuspect == null) firstSuspect = Verdict.HARD_DEAD
                    // The pause happens only between the two attempts. A second HARD_DEAD returns
                    // with no trailing delay.
                    if (attempt == 0) delay(RETRY_DELAY_MS)
                }
            }
        }
        // buraya yalnızca her iki deneme de HARD_DEAD döndüyse gelinir.
        return if (firstSuspect == Verdict.HARD_DEAD) Verdict.HARD_DEAD else Verdict.UNKNOWN
    }

    private fun probe(channel: Channel): Verdict {
        val urlText = channel.url.trim()
        val url = try {
            URL(urlText)
        } catch (_: Exception) {
            return Verdict.UNKNOWN
        }
        val conn = (try { url.openConnection() } catch (_: Exception) { return Verdict.UNKNOWN }) as? HttpURLConnection
            ?: return Verdict.UNKNOWN
        return try {
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            // yalnızca body'nin ilk SNIFF_BYTES baytını istiyoruz
            conn.setRequestProperty("Range", "bytes=0-${SNIFF_BYTES - 1}")
            conn.setRequestProperty("Accept", "*/*")
            conn.setRequestProperty("User-Agent", "SilaTVPRO/4.0.6 (Android; SilaTV Player)")
            // Channel headers are set after the defaults, so a channel can replace User-Agent,
            // Accept or Range. Pairs with a blank key or value are skipped.
            channel.httpHeaders?.forEach { (k, v) ->
                if (k.isNotBlank() && v.isNotBlank()) {
                    conn.setRequestProperty(k, v)
                }
            }
            val code = conn.responseCode
            when {
                // Kalıcı ölü sinyalleri — iki deneme de teyit gerektiriyor.
                code == HttpURLConnection.HTTP_NOT_FOUND -> Verdict.HARD_DEAD
                code == HttpURLConnection.HTTP_GONE -> Verdict.HARD_DEAD
                // HLS adayıysa body'de geçerli bir #EXTM3U varlığını sniff et —
                // varsa HEALTHY, yoksa MALFORMED.
                code in 200..399 -> {
                    // The body is read only for HLS candidates. A 206 reply to the Range request
                    // falls inside 200..399 and counts as success.
                    if (isHlsCandidate(urlText, conn) && !looksLikeHlsManifest(conn)) {
                        Verdict.MALFORMED
                    } else {
                        Verdict.HEALTHY
                    }
                }
                code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN -> Verdict.SOFT_BLOCK
                // Diğer kodlar (5xx, vs.) geçici sayılır.
                else -> Verdict.UNKNOWN
            }
        } catch (_: Exception) {
            Verdict.UNKNOWN
        } finally {
            // Disconnect runs on every path, including after exceptions, so each probe releases
            // its connection.
            try { conn.disconnect() } catch (_: Exception) { /* yut */ }
        }
    }

    /**
     * URL uzantısı (.m3u8/.m3u) veya Content-Type (mpegurl) bir HLS manifest'e işaret ediyor mu?
     */
    private fun isHlsCandidate(url: String, conn: HttpURLConnection): Boolean {
        val pathOnly = url.substringBefore('?').substringBefore('#').lowercase()
        if (pathOnly.endsWith(".m3u8") || pathOnly.endsWith(".m3u")) return true
        val contentType = conn.contentType?.lowercase() ?: return false
        if (contentType.contains("mpegurl")) return true
        return false
    }

    /**
     * Body'nin ilk SNIFF_BYTES baytını UTF-8 (BOM toleranslı) olarak çözüp `#EXTM3U` ile
     * başlayıp başlamadığına bakar; okuma hatasında true döner.
     */
    private fun looksLikeHlsManifest(conn: HttpURLConnection): Boolean {
        return try {
            val sniff = ByteArray(SNIFF_BYTES)
            var read = 0
            val stream = conn.inputStream
            // A single read may return fewer bytes than asked for. The loop stops at end of stream
            // or once 4096 bytes are filled.
            while (read < SNIFF_BYTES) {
                val n = stream.read(sniff, read, SNIFF_BYTES - read)
                if (n < 0) break
                read += n
            }
            val text = String(sniff, 0, read, Charsets.UTF_8)
            // A leading byte-order mark would otherwise hide the `#EXTM3U` tag.
            val firstNonBom = if (text.isNotEmpty() && text[0] == '\uFEFF') text.substring(1) else text
            firstNonBom.trimStart().startsWith("#EXTM3U", ignoreCase = true)
        } catch (_: Exception) {
            // sniff okunamıyor; HTTP-2xx sonucunu koru.
            true
        }
    }
}
