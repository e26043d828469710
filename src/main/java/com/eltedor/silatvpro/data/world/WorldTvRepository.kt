/*
 * Supplies world-TV data: a country list, per-country channel lists and stream health, fetched
 * over HTTP with OkHttp and backed by a file cache. Country and channel loads each try a chain of
 * sources in turn (fresh cache, network sources, stale cache). Channel lists from the network are
 * sanitized and cached. Every result except the stale one then goes through applyFilters, which
 * sanitizes, enriches with remote health JSON and drops channels whose host fails DNS. Separately,
 * refreshCountryHealth probes stream URLs and keeps a persistent strike count per URL, which
 * knownDeadUrls reads back as the hidden set. Shared state sits in this singleton: two lazily
 * built HTTP clients, a process-wide DNS result cache with its own daemon thread pool, and a
 * volatile cached world channel count.
 */
package com.eltedor.silatvpro.data.world

import android.net.Uri
import android.util.Log
import com.eltedor.silatvpro.data.M3uParser
import com.eltedor.silatvpro.model.Channel
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dünya TV kaynak katmanı: iptv-org ülke listesi ve ülke M3U'ları, Free-TV akışları,
 * sağlık verisi ile zenginleştirme ve cihaz DNS'i çözemeyen host'ların filtrelenmesi.
 */
object WorldTvRepository {

    private const val COUNTRIES_API = "https://iptv-org.github.io/api/countries.json"
    private const val WORLD_INDEX_URL = "https://iptv-index.example/iptv/api/v1/index.json"
    /**
     * Six hours in milliseconds (6 × 3600 × 1000).
     */
    private const val WORLD_COUNT_TTL_MS = 21600000L
    private const val FREETV_PLAYLIST = "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8"
    /**
     * Upper bound on channels taken from the fallback playlist for one country.
     */
    private const val FREETV_COUNTRY_CAP = 400
    private const val UA = "Mozilla/5.0 (Android TV) SilaTV/3.3.6 WorldTV"

    /**
     * Codes found here are moved to the front of the country list in exactly this order; codes
     * missing from the loaded list are skipped.
     */
    private val popular = listOf(
        "au", "de", "fr", "gb", "us", "ca", "it", "es", "jp", "tr", "nl", "ru"
    )

    // Birincil M3U + CDN aynası.
    private fun primaryM3u(code: String) = "https://iptv-org.github.io/iptv/countries/$code.m3u"
    private fun mirrorM3u(code: String) = "https://cdn.jsdelivr.net/gh/iptv-org/iptv@gh-pages/countries/$code.m3u"

    // Sağlık JSON'u için okuma üst sınırı.
    private const val HEALTH_MAX_BYTES = 2 * 1024 * 1024
    /**
     * At most this many distinct http URLs are probed in one health round; the rest keep their
     * previous strikes.
     */
    private const val HEALTH_MAX_PROBE = 250
    /**
     * Number of semaphore permits, so at most six probe requests run at once.
     */
    private const val HEALTH_PROBE_CONCURRENCY = 6
    /**
     * With 250 probes, more than 200 connection-level failures mean the round leaves the stored
     * strikes unchanged.
     */
    private const val HEALTH_OFFLINE_GUARD_RATIO = 0.8
    /**
     * Strike count at or above which a URL counts as dead; a HARD_DEAD probe jumps straight to
     * this value.
     */
    private const val HEALTH_STRIKE_HIDE = 2
    /**
     * Matches the 0-4095 Range header that probeHealth sends, so the peeked prefix fits inside the
     * requested bytes.
     */
    private const val MANIFEST_SNIFF_BYTES = 4096L

    // Yoklanmış-host DNS-çözülebilme cache'i (süreç-yaşam döngüsü): host → (çözülüyor mu, ne zaman).
    private data class HostCheck(val ok: Boolean, val ts: Long)
    /**
     * Keys are lowercased hosts. Failures are cached too, so an unresolvable host is not looked up
     * again until HOST_TTL_MS has passed.
     */
    private val hostCache = ConcurrentHashMap<String, HostCheck>()
    /**
     * 45 minutes in milliseconds.
     */
    private const val HOST_TTL_MS = 45L * 60L * 1000L

    /**
     * General client for lists and JSON; each call gets at most 15 seconds in total.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    // Akış yoklamaları için kısa zaman aşımlı istemci.
    private val probeClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Ülke listesi: önce taze dosya önbelleği → yoksa API → yoksa (API başarısız)
     * bayat önbellek.
     */
    suspend fun loadCountries(cacheDir: File): List<WorldCountry> = withContext(Dispatchers.IO) {
        Log.d(TAG, "loadCountries")
        // Only a non-empty fresh cache ends the chain; an empty result falls through to the
        // network.
        val fresh = WorldTvCache.loadCountries(cacheDir, allowStale = false)
        if (fresh.isNotEmpty()) return@withContext order(fresh)
        // Network errors and JSON parse exceptions are both turned into null here.
        val remote = runCatching { fetchCountriesFromApi() }.getOrNull()
        if (!remote.isNullOrEmpty()) {
            // Only non-empty results are saved, so a failed fetch never overwrites a good cache.
            WorldTvCache.saveCountries(cacheDir, remote)
            return@withContext order(remote)
        }
        // May be empty too, in which case order returns the empty list unchanged.
        val stale = WorldTvCache.loadCountries(cacheDir, allowStale = true)
        order(stale)
    }

    /**
     * A failed or oversized download gives an empty list; malformed JSON throws and is caught by
     * the caller's runCatching.
     */
    private fun fetchCountriesFromApi(): List<WorldCountry> {
        val body = httpText(COUNTRIES_API) ?: return emptyList()
        val arr = JSONArray(body)
        val out = ArrayList<WorldCountry>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Lowercased so it can match the entries in popular and be used in the per-country URL
            // paths.
            val code = o.optString("code").lowercase(Locale.ROOT)
            val name = o.optString("name")
            val flag = o.optString("flag")
            // Entries missing a code or a name are dropped.
            if (code.isNotBlank() && name.isNotBlank()) {
                out.add(WorldCountry(code, name, flag))
            }
        }
        return out
    }

    private fun order(list: List<WorldCountry>): List<WorldCountry> {
        if (list.isEmpty()) return list
        // With duplicate codes, associateBy keeps the last entry, so a popular country appears
        // only once at the top.
        val byCode = list.associateBy { it.code }
        val top = popular.mapNotNull { byCode[it] }
        // Every entry with a popular code is excluded here, even a duplicate, and the rest are
        // sorted by WorldCountryNameComparator.
        val rest = list.filter { it.code !in top.map { c -> c.code } }.sortedWith(WorldCountryNameComparator())
        return top + rest
    }

    /** index.json kanal sayısı önbelleği 6 saat. */
    suspend fun loadWorldChannelCount(): Int? = withContext(Dispatchers.IO) {
        // A cached count younger than six hours is returned without any network call.
        worldCountCache?.let { (n, at) ->
            if (System.currentTimeMillis() - at < WORLD_COUNT_TTL_MS) return@withContext n
        }
        val n =
            try {
                // On a failed or oversized fetch, the last known count is returned even if it is
                // older than the TTL.
                val body = httpText(WORLD_INDEX_URL, maxBytes = 256 * 1024)
                    ?: return@withContext worldCountCache?.first
                // A missing "counts" object, a missing "channels" key, or a value of 0 or less all
                // give null.
                JSONObject(body).optJSONObject("counts")?.optInt("channels", -1)?.takeIf { it > 0 }
            } catch (e: Exception) {
                null
            }
        // Only positive counts are stored, together with the time they were fetched.
        if (n != null) worldCountCache = n to System.currentTimeMillis()
        n ?: worldCountCache?.first
    }
    /**
     * Holds (count, fetch time) and is read and written from IO threads without a lock.
     */
    @Volatile private var worldCountCache: Pair<Int, Long>? = null

    /**
     * Ülke kanalları sırası:
     * taze önbellek → ana M3U → CDN aynası → Free-TV streaming → bayat önbellek.
     */
    suspend fun loadCountryChannels(cacheDir: File, country: WorldCountry): List<Channel> = withContext(Dispatchers.IO) {
        val code = country.code
        // A fresh cache hit still goes through sanitizing, health enrichment and the DNS filter on
        // every call.
        WorldTvCache.loadChannels(cacheDir, code, allowStale = false)
            .takeIf { it.isNotEmpty() }
            ?.let { return@withContext applyFilters(code, it, dnsFilter = true) }

        // Any exception from the request or the parser counts as an empty list, which moves on to
        // the next source.
        var parsed = runCatching { parseM3uFromUrl(primaryM3u(code)) }.getOrNull() ?: emptyList()
        if (parsed.isEmpty()) {
            Log.w(TAG, "ana kaynak boş/hata ($code) → CDN aynası deneniyor")
            parsed = runCatching { parseM3uFromUrl(mirrorM3u(code)) }.getOrNull() ?: emptyList()
        }
        if (parsed.isEmpty()) {
            Log.w(TAG, "ayna da boş/hata ($code) → Free-TV (son çare, streaming filtre)")
            parsed = runCatching { parseFreeTvStreaming(country) }.getOrNull() ?: emptyList()
        }

        if (parsed.isEmpty()) {
            // The stale fallback is only sanitized; it gets no health enrichment and no DNS
            // filtering.
            val stale = WorldTvCache.loadChannels(cacheDir, code, allowStale = true)
            return@withContext sanitizeChannels(stale)
        }

        val sanitized = sanitizeChannels(parsed)
        // The cache holds the sanitized but unfiltered list, so health and DNS results are never
        // persisted and are worked out again on each load.
        WorldTvCache.saveChannels(cacheDir, code, sanitized)
        applyFilters(code, sanitized, dnsFilter = true)
    }

    /**
     * A non-2xx response gives an empty list; connection exceptions propagate to the caller's
     * runCatching.
     */
    private fun parseM3uFromUrl(url: String): List<Channel> {
        val req = Request.Builder().url(url).header("User-Agent", UA).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            val reader = resp.body?.charStream()?.buffered() ?: return emptyList()
            return M3uParser.parse(reader).channels
        }
    }

    /** Free-TV listesinden grup adı veya kanal adı ülke adını içeren akışlar (en çok [FREETV_COUNTRY_CAP]). */
    private fun parseFreeTvStreaming(country: WorldCountry): List<Channel> {
        // Matching is a case-insensitive substring test; for example, needle "germany" matches the
        // group "Germany" or the name "Germany 24".
        val needle = country.name.lowercase(Locale.ROOT)
        if (needle.isBlank()) return emptyList()
        val out = ArrayList<Channel>(64)
        val req = Request.Builder().url(FREETV_PLAYLIST).header("User-Agent", UA).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            val reader = resp.body?.charStream()?.buffered() ?: return emptyList()
            var name = ""
            var group = ""
            var logo = ""
            var tvgId = ""
            var match = false
            val groupRe = Regex("group-title=\"([^\"]*)\"")
            val logoRe = Regex("tvg-logo=\"([^\"]*)\"")
            val idRe = Regex("tvg-id=\"([^\"]*)\"")
            // Works as a small state machine: each #EXTINF line sets the pending metadata and the
            // match flag, and the next http or acestream line uses them.
            reader.forEachLine { line ->
                if (out.size >= FREETV_COUNTRY_CAP) return@forEachLine
                if (line.startsWith("#EXTINF")) {
                    // The channel name is taken after the first comma outside quotes, so commas in
                    // attribute values before it do not leak in.
                    name = M3uParser.titleOf(line)
                    group = groupRe.find(line)?.groupValues?.get(1) ?: ""
                    logo = logoRe.find(line)?.groupValues?.get(1) ?: ""
                    tvgId = idRe.find(line)?.groupValues?.get(1) ?: ""
                    // Lines that are neither #EXTINF nor a stream URL leave the flag untouched, so
                    // other directives between the two lines do not break the pairing.
                    match = group.lowercase(Locale.ROOT).contains(needle) ||
                        name.lowercase(Locale.ROOT).contains(needle)
                } else if (match && (line.startsWith("http") || line.startsWith("acestream"))) {
                    if (out.size < FREETV_COUNTRY_CAP) {
                        out.add(
                            Channel(
                                name = name,
                                group = if (group.isBlank()) country.name else group,
                                url = line.trim(),
                                logo = logo,
                                tvgId = tvgId,
                                isLive = true
                            )
                        )
                    }
                    // The flag is reset so that a second URL after the same #EXTINF is not added
                    // with the same metadata.
                    match = false
                }
            }
        }
        return out
    }

    /**
     * Both callers in this object pass dnsFilter = true. Enrichment runs before the DNS step, so
     * channels already dropped as dead are never resolved.
     */
    private suspend fun applyFilters(code: String, channels: List<Channel>, dnsFilter: Boolean): List<Channel> {
        if (channels.isEmpty()) return channels
        var out = sanitizeChannels(channels)
        out = enrich(code, out)
        if (dnsFilter) out = filterUnreachable(out)
        return out
    }

    /** Yalnız geçerli şemalı (http/https/rtsp/rtmp/rtmps), boşluksuz ve noktalı host'u olan URL'ler kalır. */
    internal fun sanitizeChannels(channels: List<Channel>): List<Channel> =
        channels.filter { isValidStreamUrl(it.url) }

    /**
     * Examples: a stream on an rtmp URL whose host contains a dot passes; a host of "localhost"
     * fails the dot test; a udp scheme fails the scheme test.
     */
    private fun isValidStreamUrl(url: String): Boolean {
        val u = url.trim()
        // The URL is trimmed first, so surrounding whitespace is allowed, but any space inside it
        // rejects it.
        if (u.isEmpty() || u.contains(' ')) return false
        val lower = u.lowercase(Locale.ROOT)
        if (!lower.startsWith("http://") && !lower.startsWith("https://") &&
            !lower.startsWith("rtsp://") && !lower.startsWith("rtmp://") && !lower.startsWith("rtmps://")
        ) return false
        val host = hostOf(u) ?: return false
        return host.contains('.')
    }

    /** URL host çıkar (çözülebilirlik cache anahtarı). Çözülemezse null. */
    private fun hostOf(url: String): String? = try {
        // Gives null when Uri finds no authority or the host is blank.
        Uri.parse(url.trim()).host?.lowercase()?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    /** DNS'te çözülemeyen host'lu kanalları düşür. */
    private suspend fun filterUnreachable(channels: List<Channel>): List<Channel> {
        if (channels.isEmpty()) return channels
        // A set, so each distinct host is resolved once no matter how many channels share it.
        val hosts = channels.mapNotNull { hostOf(it.url) }.toHashSet()
        if (hosts.isEmpty()) return channels
        val resolved = resolveHosts(hosts)
        // OFFLINE-GUARD: host'ların çoğu çözülemiyorsa cihaz büyük olasılıkla çevrimdışıdır;
        // hepsini "ölü" saymak sahte-boş liste üretir, bu yüzden DNS filtresi atlanır.
        val failed = resolved.values.count { !it }
        // Example: with 10 hosts and 7 failures, 7 > 6.5, so the list is returned unfiltered. With
        // fewer than 5 hosts the guard never applies and failing hosts are always dropped.
        if (hosts.size >= MIN_HOSTS_FOR_GUARD && failed > hosts.size * OFFLINE_GUARD_RATIO) {
            Log.w(TAG, "offline-guard: $failed/${hosts.size} host çözülemedi → DNS filtresi atlandı (cihaz offline?)")
            return channels
        }
        val hidden = channels.count { resolved[hostOf(it.url)] == false }
        if (hidden > 0) Log.i(TAG, "DNS filtresi: $hidden kanal gizlendi (çözülemeyen host)")
        // A channel whose host cannot be extracted looks up a null key, gets null rather than
        // false, and is kept.
        return channels.filter { resolved[hostOf(it.url)] != false }
    }

    /** Host'ları eşzamanlı ölç (Semaphore(8)). */
    private suspend fun resolveHosts(hosts: Set<String>): Map<String, Boolean> = coroutineScope {
        // Every host gets its own coroutine, but only 8 lookups hold a permit at any time.
        val sem = Semaphore(8)
        hosts.map { h ->
            async(Dispatchers.IO) { resolveHostOne(sem, h) }
        }.awaitAll().toMap()
    }

    /** Bir host'u semaphore altında kontrol eder. */
    private suspend fun resolveHostOne(sem: Semaphore, h: String): Pair<String, Boolean> {
        // The permit is acquired before the try, so finally only releases a permit that was
        // actually taken.
        sem.acquire()
        try {
            return h to checkHost(h)
        } finally {
            sem.release()
        }
    }

    /**
     * Cached pool of named daemon threads; it grows with concurrent lookups, and its threads do
     * not keep the process alive.
     */
    private val dnsExecutor: ExecutorService by lazy {
        Executors.newCachedThreadPool { r ->
            Thread(r, "worldtv-dns").apply { isDaemon = true }
        }
    }
    private const val DNS_TIMEOUT_MS = 2000L

    /** Host DNS'te çözülüyor mu; sonuç [HOST_TTL_MS] boyunca cache'lenir, çözüm [DNS_TIMEOUT_MS] ile sınırlı. */
    internal fun checkHost(host: String): Boolean {
        val now = System.currentTimeMillis()
        val cached = hostCache[host]
        if (cached != null && now - cached.ts < HOST_TTL_MS) return cached.ok
        // InetAddress.getByName has no timeout parameter, so the lookup runs on a separate thread
        // and the wait on it is bounded instead.
        val ok = try {
            val fut = dnsExecutor.submit(Callable {
                InetAddress.getByName(host); true
            })
            try {
                fut.get(DNS_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                // A timeout, or a lookup failure wrapped by the future, counts as unresolvable;
                // the task is cancelled with interruption.
                fut.cancel(true); false
            }
        } catch (e: Exception) {
            false
        }
        // The timestamp is taken after the lookup, so the TTL counts from when the result became
        // known.
        hostCache[host] = HostCheck(ok, System.currentTimeMillis())
        return ok
    }

    /** Ülke sağlık verisiyle zenginleştir: ölü URL'ler düşer, sağlıklı olanlar öne alınır.
     *  Sağlık verisi alınamazsa liste olduğu gibi kalır. */
    private fun enrich(code: String, channels: List<Channel>): List<Channel> {
        if (channels.isEmpty()) return channels
        val sets = runCatching { fetchHealthSets(code) }.getOrNull()
        // Without any health data, the channel list is returned unchanged.
        if (sets == null || (sets.first.isEmpty() && sets.second.isEmpty())) return channels
        val (online, dead) = sets
        // URLs marked dead are removed even if no URL is known to be online.
        val alive = if (dead.isEmpty()) channels else channels.filter { it.url !in dead }
        if (online.isEmpty()) return alive
        // partition keeps the relative order, so the result is [online channels in list order]
        // followed by [the rest in list order].
        val (healthy, other) = preferHealthyDuplicates(alive, online).partition { it.url in online }
        return healthy + other
    }

    /** Aynı kimlikli (tvgId, yoksa ad) birden çok varyant varsa ve en az biri sağlıklıysa
     *  sağlıklı olmayan varyantlar gizlenir; hiçbiri sağlıklı değilse hepsi kalır. */
    private fun preferHealthyDuplicates(channels: List<Channel>, online: Set<String>): List<Channel> {
        val variantsOf = linkedMapOf<String, MutableList<Channel>>()
        for (c in channels) {
            // Channels with neither a tvgId nor a name all share the empty key and are treated as
            // variants of one another.
            val key = c.tvgId.ifBlank { c.name }
            variantsOf.getOrPut(key) { mutableListOf() }.add(c)
        }
        return channels.filter { c ->
            val key = c.tvgId.ifBlank { c.name }
            val variants = variantsOf[key] ?: return@filter true
            // Example: three variants with the same tvgId, where only the second is online, leave
            // just the second. Three variants with none online are all kept, and a lone channel is
            // always kept.
            !(variants.size > 1 && variants.any { it.url in online } && c.url !in online)
        }
    }

    /**
     * Offline guard for filterUnreachable: it needs at least 5 hosts and a failure share above
     * 0.65, which is separate from the 0.8 ratio used for health probes.
     */
    private const val MIN_HOSTS_FOR_GUARD = 5
    private const val OFFLINE_GUARD_RATIO = 0.65

    /** Ülkenin sağlık kümeleri (online, ölü); veri yoksa null. */
    private fun fetchHealthSets(code: String): Pair<Set<String>, Set<String>>? {
        // The body is capped at 2 MiB; a larger or failed response gives null.
        val body = httpText(healthByCountry(code), HEALTH_MAX_BYTES) ?: return null
        val online = HashSet<String>(256)
        val dead = HashSet<String>(64)
        // Kök düz nesne veya dizi olabilir.
        val root: Any? = runCatching { JSONObject(body) }.getOrNull()
            ?: runCatching { JSONArray(body) }.getOrNull() ?: return null
        walkHealth(root, online, dead, 0)
        // Null also when the JSON parsed but no entry was classified, so the caller treats that
        // the same as missing data.
        return if (online.isNotEmpty() || dead.isNotEmpty()) online to dead else null
    }

    /** JSON ağacını gezip url'li öğeleri online/ölü olarak sınıflar; derinlik ve boyut tavanlı. */
    private fun walkHealth(node: Any?, online: MutableSet<String>, dead: MutableSet<String>, depth: Int) {
        // Stops past depth 6 or once more than 8000 URLs are collected, which bounds the work on a
        // huge or deeply nested document.
        if (depth > 6 || online.size + dead.size > 8000) return
        when (node) {
            is JSONObject -> {
                // Öğe: { "url": "https://…", "status": "online"|"offline"|"error"|"timeout", "online": bool,
                // "health"|"score": 0-100 }. Ölüm işareti sağlık işaretine baskın gelir.
                val url = node.optString("url", "")
                if (url.startsWith("http")) {
                    val status = node.optString("status", "").lowercase()
                    val hasOnline = node.has("online")
                    val onlineFlag = node.optBoolean("online", false)
                    val health = if (node.has("health")) node.optInt("health", -1)
                        else if (node.has("score")) node.optInt("score", -1) else -1
                    val isDead = status == "offline" || status == "error" || status == "timeout" ||
                        (hasOnline && !onlineFlag)
                    val isOnline = status == "online" || (hasOnline && onlineFlag) || health >= 50
                    // A dead mark wins over any online sign. Example: status "online" with
                    // "online": false ends up in the dead set. An entry with no signal, or with
                    // health below 50, goes into neither set.
                    if (isDead) dead.add(url) else if (isOnline) online.add(url)
                }
                // Children of a URL entry are walked too, so nested entries one level deeper are
                // also classified.
                for (k in node.keys()) walkHealth(node.opt(k), online, dead, depth + 1)
            }
            is JSONArray -> for (i in 0 until node.length()) walkHealth(node.opt(i), online, dead, depth + 1)
            else -> {}
        }
    }

    private fun healthByCountry(code: String): String =
        "https://iptv-index.example/iptv/api/v1/by-country/$code.json"

    /** Aynı tvg-id / aynı adlı yedek kaynaklarda ilk erişilebilir streami seç (en çok 2 deneme). */
    suspend fun pickStream(selected: Channel, all: List<Channel>): Channel = withContext(Dispatchers.IO) {
        // A non-blank tvgId groups alternatives by tvgId; otherwise they are grouped by exact
        // channel name.
        val key = selected.tvgId.takeIf { it.isNotBlank() }
        val candidates =
            buildList {
                add(selected)
                if (key != null) addAll(all.filter { it.tvgId == key })
                else addAll(all.filter { it.name == selected.name })
            }
                .distinctBy { it.url }
        // distinctBy keeps the first occurrence, so the selected channel stays first; with no
        // alternative URL it is returned without probing.
        if (candidates.size <= 1) return@withContext selected
        // Only the first two candidates are probed, so the wait is bounded by two probe call
        // timeouts of 4 seconds each.
        for (c in candidates.take(2)) {
            if (isReachable(c.url)) return@withContext c
        }
        // If neither probe succeeds, this is the selected channel itself.
        candidates.first()
    }

    /** HTTP olmayan URL'ler erişilebilir sayılır; HTTP için 2xx/3xx yanıt aranır. */
    private fun isReachable(url: String): Boolean {
        // rtmp, rtsp and other non-http schemes are never probed.
        if (!url.startsWith("http")) return true
        return try {
            val req = Request.Builder().url(url)
                .header("User-Agent", UA)
                .header("Range", "bytes=0-1")
                .get().build()
            // Redirects are followed, so the final response code is checked; a 206 partial reply
            // to the 2-byte range falls inside 200..399.
            probeClient.newCall(req).execute().use { it.code in 200 until 400 }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reads the strikes saved by refreshCountryHealth and returns the URLs at or above
     * HEALTH_STRIKE_HIDE.
     */
    suspend fun knownDeadUrls(cacheDir: File, code: String): Set<String> =
        WorldTvHealthStore.deadUrls(cacheDir, code, HEALTH_STRIKE_HIDE)

    /**
     * Bir ülkenin kanallarını probe edip kalıcı sağlık deposunu günceller.
     * strike∈[0,5], "ölü" = strike≥2.
     *
     *   1) Strike'ı 1 olan bir URL varsa 6 saat yerine 45 dakikada bir
     *      yeniden sondalanır.
     *   2) Probe edilen URL'lerin %80'inden fazlası TRANSPORT döndüyse
     *      cihaz/ağ çevrimdışı sayılır → strike'lar güncellenmez.
     *   3) TRANSPORT ve UNKNOWN sonuçları strike'ı değiştirmez.
     */
    suspend fun refreshCountryHealth(cacheDir: File, code: String, channels: List<Channel>): Set<String> =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val stored = WorldTvHealthStore.load(cacheDir, code)
            val hasPriorStrikes = stored.strikes.values.any { it == 1 }
            val healthTtlMs = if (hasPriorStrikes)
                45 * 60_000L  // strike'ı 1 olan URL varsa 45 dk
            else
                6 * 60 * 60_000L  // aksi halde 6 saat
            // A ts of 0 means nothing was saved yet, so the first call always probes.
            if (stored.ts > 0 && now - stored.ts < healthTtlMs)
                return@withContext deadOf(stored.strikes)

            val previousStrikes = stored.strikes
            // Duplicate URLs are kept here but removed before strikes are built.
            val seen = channels.map { it.url }  // tekil değil

            // Only the first 250 distinct http URLs in list order are probed. Others get no probe
            // result and keep their previous strike.
            val probeTargets = channels
                .filter { it.url.startsWith("http") }
                .distinctBy { it.url }
                .take(HEALTH_MAX_PROBE)  // en fazla 250 URL
            if (probeTargets.isEmpty()) return@withContext deadOf(previousStrikes)
            val probes = probeUrls(probeTargets)
            val transportCount = probes.values.count { it == ProbeState.TRANSPORT }
            // Yoklamaların çoğu bağlantı düzeyinde düşüyorsa sorun cihazın ağıdır: with 250
            // targets more than 200 TRANSPORT results skip the update. Nothing is saved, so the
            // next call probes again.
            if (transportCount.toDouble() > probeTargets.size * HEALTH_OFFLINE_GUARD_RATIO) {
                Log.w(TAG, "worldtv health ($code): $transportCount/${probeTargets.size} transport hatası → cihaz/ağ offline, strike güncellenmedi")
                return@withContext deadOf(previousStrikes)
            }

            // Built only from the URLs passed in, so URLs no longer in the channel list are
            // dropped from the store when it is saved.
            val next = HashMap<String, Int>(seen.size)
            for (u in seen.distinct()) {
                val prev = previousStrikes[u] ?: 0
                next[u] = when (probes[u]) {
                    ProbeState.HEALTHY -> 0
                    // Example: prev 0 gives max(1, 2) = 2, so the URL is hidden at once; prev 4
                    // gives 5; prev 5 stays capped at 5.
                    ProbeState.HARD_DEAD -> (prev + 1).coerceAtLeast(HEALTH_STRIKE_HIDE).coerceAtMost(5)
                    // Example: a first MALFORMED gives 0 → 1 (still shown), and a second in a
                    // later round gives 2, which hides the URL.
                    ProbeState.MALFORMED -> (prev + 1).coerceAtMost(5)
                    // UNKNOWN (for example 403 or 500) and TRANSPORT leave the strike as it was.
                    ProbeState.UNKNOWN,
                    ProbeState.TRANSPORT -> prev
                    null -> prev  // bu turda test edilemedi → değişmez
                }
            }
            // Saving with now resets the TTL checked at the start of the next call.
            WorldTvHealthStore.save(cacheDir, code, now, next)
            deadOf(next)
        }

    /**
     * Example: strikes {a=1, b=2, c=5} give the dead set {b, c}.
     */
    private fun deadOf(strikes: Map<String, Int>): Set<String> =
        strikes.filterValues { it >= HEALTH_STRIKE_HIDE }.keys

    private suspend fun probeUrls(candidates: List<Channel>): Map<String, ProbeState> = coroutineScope {
        // A fresh semaphore per round, so concurrent rounds for different countries each get six
        // permits.
        val gate = Semaphore(HEALTH_PROBE_CONCURRENCY)
        candidates.map { c ->
            async(Dispatchers.IO) { probeUrlWithSemaphore(gate, c) }
        }.awaitAll().toMap()
    }

    /** URL başına sağlık durumu; eşzamanlılık semaforla sınırlanır. */
    private suspend fun probeUrlWithSemaphore(sem: Semaphore, c: Channel): Pair<String, ProbeState> =
        sem.withPermit { c.url to probeHealth(c) }

    /** Yoklama sonucu: 404/410 → HARD_DEAD, HLS beklenip manifest gelmezse MALFORMED,
     *  bağlantı hatası → TRANSPORT, diğer kodlar → UNKNOWN. */
    internal enum class ProbeState { HEALTHY, HARD_DEAD, MALFORMED, UNKNOWN, TRANSPORT }

    /** Kanal başlıkları olmadan yalnız URL'yi yoklar. */
    internal fun probe(url: String): ProbeState = probeHealth(Channel(name = "", group = "", url = url))

    /**
     * Non-http URLs give UNKNOWN, which leaves their strike unchanged.
     */
    private fun probeHealth(channel: Channel): ProbeState {
        val url = channel.url
        if (!url.startsWith("http")) return ProbeState.UNKNOWN
        // These URLs are marked HEALTHY without any network request.
        if (isMjhRedirector(url)) return ProbeState.HEALTHY
        return try {
            val headers = channel.httpHeaders
            // Kanalın kendi User-Agent'ı varsa o kullanılır.
            val ua = headers?.entries
                ?.firstOrNull { it.key.equals("User-Agent", true) && it.value.isNotBlank() }
                ?.value ?: UA
            val builder = Request.Builder().url(url)
                .header("User-Agent", ua)
                .header("Range", "bytes=0-4095")
            // User-Agent and Range are skipped because they were already set above; blank keys or
            // values are ignored.
            headers?.forEach { (key, value) ->
                if (key.isNotBlank() && value.isNotBlank() &&
                    !key.equals("User-Agent", true) && !key.equals("Range", true)
                ) builder.header(key, value)
            }
            // Redirects are followed before the code is read; 2xx/3xx responses of an HLS
            // candidate must also begin like a manifest.
            probeClient.newCall(builder.get().build()).execute().use { resp ->
                when (resp.code) {
                    404, 410 -> ProbeState.HARD_DEAD
                    in 200 until 400 ->
                        if (isHlsCandidate(url, resp) && !looksLikeHlsManifest(resp)) ProbeState.MALFORMED
                        else ProbeState.HEALTHY
                    else -> ProbeState.UNKNOWN
                }
            }
        } catch (e: Exception) {
            // Any exception, including connect, read or call timeouts, is classed as a
            // connection-level failure.
            ProbeState.TRANSPORT
        }
    }

    /** i.mjh.nz `.r/…` yönlendirici URL'leri yoklanmadan sağlıklı sayılır. */
    private fun isMjhRedirector(url: String): Boolean =
        Regex("^https?://i\\.mjh\\.nz/\\.r/").containsMatchIn(url.trim().lowercase(Locale.ROOT))

    /** HLS aday mı: .m3u8/.m3u uzantısı veya Content-Type'ta "mpegurl". */
    private fun isHlsCandidate(url: String, resp: Response): Boolean {
        // The query and fragment are removed first; for example, a path ending ".m3u8?token=1"
        // still counts as HLS.
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) return true
        return resp.header("Content-Type")?.lowercase(Locale.ROOT)?.contains("mpegurl") == true
    }

    /** Gövdenin başı (BOM atlanarak) `#EXTM3U` ile başlıyor mu; okunamazsa manifest sayılır. */
    private fun looksLikeHlsManifest(resp: Response): Boolean = try {
        // peekBody reads up to 4096 bytes without consuming the response body.
        var text = resp.peekBody(MANIFEST_SNIFF_BYTES).string()
        // A leading byte-order mark would otherwise hide the #EXTM3U marker.
        if (text.isNotEmpty() && text[0] == '\uFEFF') text = text.substring(1)
        text.trimStart().startsWith("#EXTM3U", ignoreCase = true)
    } catch (e: Exception) {
        // A body that cannot be read is not classed as MALFORMED.
        true
    }

    /** Metin yanıtı getirir; başarısızlıkta veya [maxBytes] aşılırsa null. */
    private fun httpText(url: String, maxBytes: Int = 8 * 1024 * 1024): String? {
        // Default cap is 8 MiB; exceptions and non-2xx responses both give null.
        return try {
            val req = Request.Builder().url(url).header("User-Agent", UA).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) null
                else {
                    // Boyut-tavanlı akış-okuma (devasa/tuhaf yanıt belleği patlatmasın).
                    val src = resp.body?.byteStream() ?: return null
                    // The body is read in 16 KiB chunks so the size check runs before the whole
                    // body is in memory.
                    val buf = ByteArray(16 * 1024)
                    val bytes = ByteArrayOutputStream()
                    var total = 0
                    while (true) {
                        val n = src.read(buf)
                        if (n < 0) break
                        total += n
                        // Tavan aşılırsa yanıt tümüyle reddedilir.
                        if (total > maxBytes) return null
                        bytes.write(buf, 0, n)
                    }
                    // The bytes are always decoded as UTF-8, whatever charset the response
                    // declares.
                    String(bytes.toByteArray(), Charsets.UTF_8)
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Log tag used by every log call in this object.
     */
    private const val TAG = "WorldTV"
}
