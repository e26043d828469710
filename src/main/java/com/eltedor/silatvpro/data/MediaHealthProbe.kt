package com.eltedor.silatvpro.data

import com.eltedor.silatvpro.model.Channel
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * SilaTVPro — Kanal + video sağlık PROBE'u (ana iş parçacığını BLOKLAMAZ).
 *
 * Sorumlulukları:
 *  - Bir playlist'in HTTP/HLS URL'lerini IO iş parçacığında probe eder,
 *    bayat/bozuk olanları yerel önbellekte işaretler.
 *  - Bir URL 2. kez bayat/bozuk çıktığında onu gizli sayar.
 *  - İnternet kapısı: internet yoksa hiç probe yapmaz, mevcut gizli
 *    kümeyi olduğu gibi döndürür.
 *  - YouTube URL'lerine ve non-HTTP streamlere (ACESTREAM vb.)
 *    probe YAPMAZ.
 *
 * Bulguları [MediaHealthStore]'a yazar; gizli URL'ler [knownHidden] ile
 * de okunabilir.
 *
 * Strateji:
 *  - İnternet kontrolü Google generate_204 + gstatic generate_204 ile
 *    sırayla yapılır; biri yanıt verirse online sayılır.
 *  - HTTP 200..399 → sağlıklı, strike sıfırlanır.
 *  - HTTP 404/410 → strike +1 (iki strike'ta gizlenir).
 *  - Zaman aşımı / bağlantı hatası / diğer kodlar → UNKNOWN (ceza yok).
 *  - Probe edilen en az 5 kanalın %80'inden fazlası sağlıksız çıkarsa
 *    hiçbir sonuç yazılmaz (throttle, ISP bloğu veya internet kesintisi
 *    olabilir).
 */
object MediaHealthProbe {

    /** Tek bir probe'un sonucu. */
    private enum class ProbeState { HEALTHY, HARD_DEAD, MALFORMED, UNKNOWN }

    private const val TAG = "MediaHealth"

    // Probe sırasında aynı anda en fazla 6 istek atılır.
    private const val PROBE_CONCURRENCY = 6

    // Çok sayıda HTTP kanalının birlikte bayat çıkmasının sebebi çoğunlukla
    // ISP throttle'ı ya da bölgesel engeldir; tümü birlikte düşerse
    // hiçbiri gizlenmez.
    private const val GUARD_RATIO = 0.8
    private const val MIN_GUARD = 5

    // Manifest koklama için okunacak bayt limiti.
    private const val MANIFEST_SNIFF_BYTES = 4096L
    /**
     * Range is inclusive, so 0-4095 asks for 4096 bytes, the same amount that MANIFEST_SNIFF_BYTES
     * peeks.
     */
    private const val MANIFEST_SNIFF_MAX = 4095 // Range: bytes=0-4095
    private const val STRIKE_HIDE = 2 // 2 strike -> gizli
    private const val STRIKE_CAP = 5 // strike en fazla 5'e kadar artar

    // YouTube URL'leri probe edilmez.
    private fun isYouTube(url: String): Boolean {
        val u = url.lowercase()
        return u.contains("youtube.com") || u.contains("youtu.be") || u.contains("youtube-nocookie.com")
    }

    // Kısa timeout'lu, yeniden kullanılan probe client'ı.
    private val probeClient: OkHttpClient by lazy {
        // callTimeout limits the whole call, redirects included, to 5 seconds.
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    // Kanal kendi User-Agent'ını vermezse kullanılır.
    private const val UA = "SilaTVPRO/4.0.6 (Android; SilaTV Player)"

    // İnternet kapısı için kullanılır; biri yanıt verirse online sayılır.
    private val SENTINELS = listOf(
        "https://www.google.com/generate_204",
        "https://www.gstatic.com/generate_204",
    )

    // ── Okuma ────────────────────────────────────────────────────────────

    /**
     * Önbellekte strike'ı STRIKE_HIDE ve üstü olan URL'ler.
     */
    suspend fun knownHidden(cacheDir: File, section: MediaHealthStore.Section): Set<String> {
        return MediaHealthStore.deadUrls(cacheDir, section, STRIKE_HIDE)
    }

    // ── Yenile & Probe ──────────────────────────────────────────────────

    /**
     * IO iş parçacığında:
     *  1. Önbelleği oku.
     *  2. AceStream, HTTP/HTTPS olmayan ve YouTube kanallarını ele; URL'ye
     *     göre tekilleştir, en fazla [cap] kanal al.
     *  3. TTL içinde zaten kontrol edilmiş olanları atla.
     *  4. İnternet yoksa probe etmeden mevcut gizli kümeyi döndür.
     *  5. Kalanları paralel probe et.
     *  6. Çoğunluk sağlıksızsa hiçbir şey yazma.
     *  7. Önbelleği güncelle ve yaz.
     *
     * - [cap]   — Bu çalıştırmada en fazla kaç kanal ele alınacağı.
     * - [ttlMs] — Önbellek tazelik penceresi.
     *
     * @return Güncel gizli URL kümesi.
     */
    suspend fun refresh(
        cacheDir: File,
        section: MediaHealthStore.Section,
        channels: List<Channel>,
        cap: Int,
        ttlMs: Long,
    ): Set<String> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cache = MediaHealthStore.load(cacheDir, section)

        // HTTP/HTTPS filtre + AceStream/YouTube atla + URL'ye göre tekilleştir.
        val elig = channels
            .asSequence()
            .filter { !it.isAceStream }
            .filter { it.url.startsWith("http://", true) || it.url.startsWith("https://", true) }
            .filter { !isYouTube(it.url) }
            .distinctBy { it.url.trim() }
            .take(cap)
            .toList()
        if (elig.isEmpty()) {
            // All early returns report the hidden set of the loaded cache and save nothing.
            return@withContext hiddenOf(cache)
        }
        val needProbe = elig.filter { ch ->
            val entry = cache[ch.url.trim()]
            // ts is the time of the last probe, so an entry is probed again only once ttlMs has
            // passed since then.
            entry == null || now - entry.ts >= ttlMs
        }
        if (needProbe.isEmpty()) {
            // Hepsi TTL içinde güncel — probe gerekmez.
            return@withContext hiddenOf(cache)
        }

        // İnternet kapısı. İnternet yoksa hiç probe yapılmaz.
        if (!deviceOnline()) {
            // If the device is offline, no probe runs and the cache keeps its timestamps, so the
            // same channels are tried again on the next call.
            return@withContext hiddenOf(cache)
        }

        // Paralel probe — aynı anda en fazla PROBE_CONCURRENCY istek.
        val results = coroutineScope {
            // The semaphore limits running requests to PROBE_CONCURRENCY, even though one
            // coroutine is started per channel.
            val sem = Semaphore(PROBE_CONCURRENCY)
            needProbe.map { ch ->
                async(Dispatchers.IO) {
                    sem.withPermit {
                        // The trimmed URL is the key, matching the trimmed keys used for cache
                        // lookups.
                        ch.url.trim() to probeOne(ch)
                    }
                }
            }.awaitAll().toMap()
        }

        // Throttle koruma — çoğunluk sağlıksızsa hiçbir ceza yazılmaz.
        val unhealthy = results.values.count { it != ProbeState.HEALTHY }
        // Every non-HEALTHY result counts here, UNKNOWN included. With 5 probed, 5 bad gives 5 >
        // 4.0 and nothing is written, while 4 bad gives 4 > 4.0, which is false, so results are
        // written. Runs with fewer than 5 probes are never guarded.
        val overGuard = needProbe.size >= MIN_GUARD &&
            unhealthy > needProbe.size * GUARD_RATIO
        if (overGuard) {
            return@withContext hiddenOf(cache)
        }

        // Önbelleği güncelle.
        val updated = HashMap(cache)
        for ((url, state) in results) {
            // The strike is read from the cache as loaded, and each URL appears once in results,
            // so one run adds at most one strike.
            val current = cache[url]
            val strike = current?.strike ?: 0
            updated[url] = MediaHealthStore.Entry(
                strike = when (state) {
                    ProbeState.HEALTHY -> 0
                    // Capping at STRIKE_CAP keeps repeated failures from growing the count without
                    // limit, for example 4 → 5 → 5. A single HEALTHY probe still resets it to 0.
                    ProbeState.HARD_DEAD -> (strike + 1).coerceAtMost(STRIKE_CAP)
                    // Bozuk manifest de strike sayılır.
                    ProbeState.MALFORMED -> (strike + 1).coerceAtMost(STRIKE_CAP)
                    // Belirsiz sonuç strike'ı değiştirmez.
                    ProbeState.UNKNOWN -> strike
                },
                ts = now,
            )
        }

        // Önbelleğin gereksiz büyümesini önle: strike'ı 0 olup TTL'i
        // dolmuş kayıtlar atılır.
        val compact = LinkedHashMap<String, MediaHealthStore.Entry>()
        for ((url, entry) in updated) {
            // Entries written in this run carry ts = now, so only older strike-0 entries are
            // dropped. Entries with strikes are always kept so they stay hidden.
            if (entry.strike <= 0 && now - entry.ts >= ttlMs) continue
            compact[url] = entry
        }

        MediaHealthStore.save(cacheDir, section, compact)
        hiddenOf(compact)
    }

    // ── Dahili ─────────────────────────────────────────────────

    private fun hiddenOf(cache: Map<String, MediaHealthStore.Entry>): Set<String> {
        val out = LinkedHashMap<String, MediaHealthStore.Entry>()
        for ((url, entry) in cache) {
            if (entry.strike >= STRIKE_HIDE) out[url] = entry
        }
        // The keys keep the cache's iteration order.
        return out.keys
    }

    /**
     * Tek bir HTTP kanalının sağlık durumu.
     *
     * Kurallar:
     *  - 200..399       → HEALTHY.
     *  - 404/410        → HARD_DEAD. Strike ++.
     *  - diğer kodlar   → UNKNOWN.
     *  - timeout        → UNKNOWN.
     *  - transport HATA → UNKNOWN.
     *
     * Ek kural (HLS .m3u/.m3u8 ya da mpegurl Content-Type): yanıt başarılı
     * ama gövde `#EXTM3U` ile başlamıyorsa MALFORMED — bu da strike'ı +1 eder.
     */
    private fun probeOne(channel: Channel): ProbeState {
        val url = channel.url.trim()
        return try {
            val headers = channel.httpHeaders
            // The first non-blank User-Agent wins, matched case-insensitively. If there is none,
            // the default UA is used.
            val ua = headers?.entries
                ?.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) && it.value.isNotBlank() }
                ?.value ?: UA
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", ua)
                .header("Range", "bytes=0-${MANIFEST_SNIFF_MAX}")
                .let { b ->
                    headers?.forEach { (k, v) ->
                        if (k.isNotBlank() && v.isNotBlank() && !k.equals("User-Agent", true) && !k.equals("Range", true)) {
                            // User-Agent and Range are skipped because header() replaces values,
                            // and a channel header would otherwise override the probe's own UA
                            // choice or byte range.
                            b.header(k, v)
                        }
                    }
                    b
                }
                .get()
                .build()
            probeClient.newCall(req).execute().use { resp ->
                when (resp.code) {
                    in 200..399 -> {
                        // HLS ise gövde geçerli bir manifest olmalı.
                        if (isHlsCandidate(url, resp) && !looksLikeHlsManifest(resp)) {
                            return ProbeState.MALFORMED
                        }
                        return ProbeState.HEALTHY
                    }
                    // Because a Range is sent, a 206 Partial Content reply lands in 200..399 and
                    // counts as healthy.
                    404, 410 -> return ProbeState.HARD_DEAD
                    else -> return ProbeState.UNKNOWN
                }
            }
        } catch (e: Exception) {
            // Any failure, including a malformed URL rejected by Request.Builder, gives UNKNOWN,
            // so it never adds a strike.
            ProbeState.UNKNOWN
        }
    }

    /** Uzantı (.m3u8/.m3u) ya da Content-Type'a göre HLS tahmini. */
    private fun isHlsCandidate(url: String, resp: Response): Boolean {
        // Query and fragment are removed first, so "a.m3u8?token=x" is still recognised by its
        // extension.
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) return true
        val ct = resp.header("Content-Type") ?: return false
        return ct.lowercase().contains("mpegurl")
    }

    /** Gövdenin başındaki geçerlilik işareti — `#EXTM3U` (BOM-safe). */
    private fun looksLikeHlsManifest(resp: Response): Boolean {
        return try {
            val body = resp.peekBody(MANIFEST_SNIFF_BYTES).string()
                .let { if (it.isNotEmpty() && it[0] == '\uFEFF') it.substring(1) else it }
            body.trimStart().startsWith("#EXTM3U", ignoreCase = true)
        } catch (e: Exception) {
            // Gövde okunamazsa bozuk sayılmaz.
            true
        }
    }

    // ── Internet kapisi ──────────────────────────────────────────────────

    /**
     * Sentinel'lara (generate_204 endpoint'leri) sırayla GET isteği atar.
     * Biri 200..399 yanıt verirse online.
     */
    private fun deviceOnline(): Boolean {
        for (sentinel in SENTINELS) {
            try {
                val req = Request.Builder()
                    .url(sentinel)
                    .header("User-Agent", UA)
                    .get()
                    .build()
                // use closes the response body. Sentinels are tried in order, and the first
                // 200..399 reply ends the check.
                val ok = probeClient.newCall(req).execute().use { it.code in 200..399 }
                if (ok) return true
            } catch (e: Exception) {
                // bir sonraki sentinel
            }
        }
        return false
    }
}
