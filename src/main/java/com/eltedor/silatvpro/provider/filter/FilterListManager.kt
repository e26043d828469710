/*
 * Downloads catalog filter lists, checks each against the catalog's exact size and SHA-256 before
 * writing it, and merges the lists that are both enabled and installed into one network engine and
 * one cosmetic engine. download() only writes raw bytes through the store. build() then either
 * reuses a cache whose header names the same active lists in the same order and whose body digest
 * matches, or reparses every raw file and rewrites the cache. Enable flags live in
 * enabledOverrides and are persisted to the settings file. Store writes and builds run under one
 * lock, and the results are published through volatile fields.
 */
package com.eltedor.silatvpro.provider.filter

import com.eltedor.silatvpro.provider.HttpFetcher
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

/**
 * Filtre listelerini indirir, doğrular, diske yazar ve etkin listelerden tek bir
 * ağ motoru ile tek bir kozmetik motor kurar.
 *
 * @param store        liste baytlarının, önbelleğin ve ayarların diskte tutulduğu yer
 * @param catalog      bilinen listeler (varsayılan: [FilterListCatalog])
 * @param allowedUrls  indirilmesine izin verilen adresler
 */
class FilterListManager(
    private val store: FilterListStore,
    private val catalog: List<FilterListSource> = FilterListCatalog.LISTS,
    private val allowedUrls: Set<String> = FilterListCatalog.ALLOWED_URLS,
) {
    /** etkin ve kurulu listelerin birleştirildiği tek ağ motoru; yoksa null */
    @Volatile
    var engine: NetworkFilterEngine? = null
        private set

    /** aynı listelerden kurulan tek kozmetik motor; yoksa null */
    @Volatile
    var cosmetic: CosmeticFilterEngine? = null
        private set

    /** son kurulum önbellekten mi geldi (yeniden çözümlenmeden) */
    @Volatile
    var lastBuildFromCache: Boolean = false
        private set

    /** son kurulumun süresi (ms) */
    @Volatile
    var lastBuildMs: Long = 0L
        private set

    /** son kurulumdaki hata metni; yoksa null */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Holds catalog defaults only until init replaces it with the loaded settings and the disk
     * state; rule counts stay 0 until build() runs.
     */
    @Volatile
    var statuses: List<FilterListStatus> = catalog.map {
        FilterListStatus(
            source = it,
            enabled = it.defaultEnabled,
            installed = false,
            networkRules = 0,
            cosmeticLines = 0,
            skipped = emptyMap(),
            error = null,
        )
    }
        private set

    private val lock = Any()

    @Volatile
    private var enabledOverrides: Map<String, Boolean> = emptyMap()

    /**
     * loadSettings must run before statuses is rebuilt, because isEnabled reads enabledOverrides.
     */
    init {
        loadSettings()
        // Ayar ve disk durumunu yansıt (kural sayıları build() ile gelir).
        statuses = catalog.map {
            FilterListStatus(
                source = it,
                enabled = isEnabled(it.id),
                installed = isInstalled(it.id),
                networkRules = 0,
                cosmeticLines = 0,
                skipped = emptyMap(),
                error = null,
            )
        }
    }

    /**
     * An override wins; otherwise the catalog default applies, and an unknown id gives false.
     */
    fun isEnabled(id: String): Boolean =
        enabledOverrides[id] ?: catalog.firstOrNull { it.id == id }?.defaultEnabled ?: false

    fun setEnabled(id: String, on: Boolean) {
        // yalnız katalogdaki kimlikler kaydedilir
        if (catalog.none { it.id == id }) return
        synchronized(lock) {
            // The map is replaced rather than mutated, so a reader of the volatile field sees
            // either the old map or the new one, never a half-updated map.
            enabledOverrides = enabledOverrides + (id to on)
            saveSettings()
        }
    }

    /** Diskteki ham dosyanın boyutu katalogdakiyle aynıysa liste kurulu sayılır. */
    fun isInstalled(id: String): Boolean {
        val source = catalog.firstOrNull { it.id == id } ?: return false
        // Only the size is compared here; the hash is checked later in buildFromRaw. A damaged
        // file of the right size counts as installed until a build reports its error.
        return store.rawSize(id) == source.sizeBytes.toLong()
    }

    /**
     * Tek bir listeyi indirip diske yazar. Adres izinli ve https değilse, boyut ya da
     * SHA-256 katalogla eşleşmezse, yanıt HTML ise, ayrıştırılamıyorsa ya da yeterli
     * kural yoksa yazma yapılmaz.
     */
    fun download(fetcher: HttpFetcher, id: String): FilterListUpdate {
        val source = catalog.firstOrNull { it.id == id }
            ?: return FilterListUpdate.Rejected(id, "Bilinmeyen liste.")
        // yalnız izinli ve https adresler
        if (source.url !in allowedUrls || !source.url.startsWith("https://")) {
            return FilterListUpdate.Rejected(id, "Bu adres izinli liste kaynakları arasında değil; indirilmedi.")
        }
        // A non-positive or oversized catalog size is rejected before any network access.
        if (source.sizeBytes <= 0 || source.sizeBytes > FilterListCatalog.MAX_BYTES_PER_LIST) {
            return FilterListUpdate.Rejected(id, "${source.name}: katalogdaki boyut sınır dışında; indirilmedi.")
        }
        // The list's own current copy is excluded because it would be replaced. Example: others
        // installed total 6 MB and this list is 3 MB, so 9 MB must not exceed MAX_TOTAL_BYTES.
        val otherInstalledBytes = catalog
            .filter { it.id != id && isInstalled(it.id) }
            .sumOf { it.sizeBytes.toLong() }
        if (otherInstalledBytes + source.sizeBytes > FilterListCatalog.MAX_TOTAL_BYTES) {
            return FilterListUpdate.Rejected(id, "Toplam liste boyutu sınırı aşılıyor.")
        }

        val response = try {
            // The fetch is capped at the per-list maximum; an overflow shows up as
            // response.truncated, which is checked below.
            fetcher.get(source.url, emptyMap(), FilterListCatalog.MAX_BYTES_PER_LIST)
        } catch (e: IOException) {
            return FilterListUpdate.Failed(id, "${source.name} indirilemedi (ağ hatası). Önceki liste korundu.")
        }

        if (response.code != 200) {
            return FilterListUpdate.Failed(id, "${source.name} indirilemedi (HTTP ${response.code}). Önceki liste korundu.")
        }
        // finalUrl is the address after redirects, so a redirect away from https is refused even
        // though the catalog URL was https.
        if (!response.finalUrl.startsWith("https://")) {
            return FilterListUpdate.Rejected(id, "Yönlendirme https dışına çıktı; reddedildi.")
        }
        if (response.truncated) {
            return FilterListUpdate.Rejected(id, "${source.name} boyut sınırını aştı; reddedildi. Önceki liste korundu.")
        }
        val body = response.body
        // Both the exact byte count and the hash must match; case is ignored because sha256Hex
        // returns lowercase.
        if (body.size != source.sizeBytes || !sha256Hex(body).equals(source.sha256Hex, ignoreCase = true)) {
            return FilterListUpdate.Rejected(id, "${source.name}: SHA-256 özeti ya da boyut beklenen değerle eşleşmiyor; reddedildi. Önceki liste korundu.")
        }
        if (looksLikeHtml(body, response.contentType)) {
            return FilterListUpdate.Rejected(id, "${source.name}: yanıt bir filtre listesi değil (HTML); reddedildi.")
        }

        val probe = try {
            // The parse is only a probe; its result is used only for the rule count, and build()
            // parses the stored bytes again.
            FilterListParser.parse(String(body, Charsets.UTF_8), id)
        } catch (e: Throwable) {
            return FilterListUpdate.Rejected(id, "${source.name}" +
                ": liste çözümlenemedi (" +
                "${e.javaClass.simpleName}); önceki liste korundu.")
        }
        if (probe.network.size < source.minRules) {
            return FilterListUpdate.Rejected(
                id,
                "${source.name}: yeterli geçerli kural yok (${probe.network.size}); reddedildi.",
            )
        }
        // The write takes the same lock as build(), so a write and a build never interleave.
        try {
            synchronized(lock) {
                store.writeRaw(id, body)
            }
        } catch (e: Throwable) {
            return FilterListUpdate.Failed(id, "${source.name} kaydedilemedi (${e.javaClass.simpleName}). Önceki liste korundu.")
        }
        // The engines are not changed here; the new list takes effect only at the next build().
        return FilterListUpdate.Updated(id, probe.network.size)
    }

    /**
     * Etkin ve kurulu listeleri tek motorda birleştirir. Geçerli önbellek varsa ondan
     * kurar; yoksa ham dosyalar çözümlenir ve önbellek yeniden yazılır. Bozuk bir dosya
     * yalnız kendi listesini düşürür; beklenmedik bir hatada önceki motor korunur.
     */
    fun build(nowNanos: () -> Long = System::nanoTime): NetworkFilterEngine? = synchronized(lock) {
        // The supplied clock is read at start and end; lastBuildMs is set even when the build
        // throws.
        val startNanos = nowNanos()
        try {
            // active keeps catalog order, and the cache header and the id check in readValidCache
            // both depend on that order.
            val active = catalog.filter { isEnabled(it.id) && isInstalled(it.id) }
            if (active.isEmpty()) {
                engine = null
                cosmetic = null
                statuses = catalog.map {
                    FilterListStatus(it, isEnabled(it.id), isInstalled(it.id), 0, 0, emptyMap(), null)
                }
                lastError = null
            } else {
                val fromCache = readValidCache(active)
                // A list that fails in buildFromRaw stays in builds with parsed null; mapNotNull
                // drops it from the engine, but its error still reaches the statuses.
                val builds = fromCache ?: active.map { buildFromRaw(it) }
                val newEngine = NetworkFilterEngine.build(builds.mapNotNull { it.parsed })
                val newCosmetic = CosmeticFilterEngine.build(builds.flatMap { it.css })
                // Önbellek yalnız yeniden çözümlendiğinde, çözümlenen listelerle yazılır.
                if (fromCache == null) writeCache(builds.filter { it.parsed != null })
                engine = newEngine
                cosmetic = newCosmetic
                lastBuildFromCache = fromCache != null
                statuses = catalog.map { src ->
                    val b = builds.firstOrNull { it.id == src.id }
                    FilterListStatus(
                        source = src,
                        enabled = isEnabled(src.id),
                        installed = isInstalled(src.id) && b?.error == null,
                        networkRules = b?.parsed?.network?.size ?: 0,
                        cosmeticLines = b?.cosmetic ?: 0,
                        skipped = b?.skipped ?: emptyMap(),
                        error = b?.error,
                    )
                }
                // Errors are joined as "id: message" pairs separated by "; "; no errors gives
                // null.
                val errorText = builds.mapNotNull { b -> b.error?.let { "${b.id}: $it" } }.joinToString("; ")
                lastError = errorText.ifEmpty { null }
            }
        } catch (e: Throwable) {
            // beklenmedik hata: önceki motor korunur
            lastError = "derleme: ${e.javaClass.simpleName}"
        }
        lastBuildMs = (nowNanos() - startNanos) / 1_000_000L
        engine
    }

    /**
     * error is non-null exactly when parsed is null; cosmetic is the CSS rule count from
     * cssCosmeticOf.
     */
    private class ListBuild(
        val id: String,
        val parsed: ParsedFilterList?,
        val cosmetic: Int,
        val skipped: Map<String, Int>,
        val error: String?,
        /** bu listenin önbelleğe yazılan CSS kozmetik satırları */
        val css: List<String> = emptyList(),
    )

    /** Ham liste dosyasını doğrulayıp çözümler; hata olursa metni ListBuild'e yazılır. */
    private fun buildFromRaw(src: FilterListSource): ListBuild {
        return try {
            val bytes = store.readRaw(src.id)
                ?: return ListBuild(src.id, null, 0, emptyMap(), "dosya okunamadı")
            // Checked again at build time because isInstalled compares the size only.
            if (bytes.size != src.sizeBytes || !sha256Hex(bytes).equals(src.sha256Hex, ignoreCase = true)) {
                return ListBuild(src.id, null, 0, emptyMap(), "kayıtlı dosya bozulmuş (SHA-256); yeniden indirin")
            }
            val parsed = FilterListParser.parse(String(bytes, Charsets.UTF_8), src.id)
            ListBuild(src.id, parsed, cssCosmeticOf(parsed.counts), skippedOf(parsed.counts), null, cssLinesOf(parsed))
        } catch (e: Throwable) {
            // hata yutulur, listenin durumunda bildirilir
            ListBuild(src.id, null, 0, emptyMap(), "çözümlenemedi (" + e.javaClass.simpleName + ")")
        }
    }

    /**
     * Magic line, engine format line, then one "liste=id hash size" line per active list, in
     * order. A changed catalog hash or a different set or order of lists therefore invalidates the
     * cache.
     */
    private fun cacheHeader(active: List<FilterListSource>): String =
        buildString {
            appendLine(CACHE_MAGIC)
            appendLine("motor=$ENGINE_FORMAT")
            active.forEach { appendLine("liste=${it.id} ${it.sha256Hex} ${it.sizeBytes}") }
        }

    private fun writeCache(builds: List<ListBuild>) {
        // Catalog entries are looked up in the order of builds, which keeps active order, so the
        // header matches what cacheHeader(active) later produces.
        val active = builds.mapNotNull { b -> catalog.firstOrNull { it.id == b.id } }
        val sb = StringBuilder()
        // her liste için: başlık, atlama sayaçları, korunan satırlar ve CSS satırları
        for (b in builds) {
            val p = b.parsed ?: continue
            // Each list block starts with "!L id cssCount", then "!S key=value;…". ';' and '='
            // inside keys become ',' and ':' so the line splits back cleanly; for example
            // {"a=b":2,"x":1} becomes "!S a:b=2;x=1".
            sb.append(LIST_MARK).append(b.id).append(' ').append(b.cosmetic)
                .append('\n').append(SKIP_MARK)
                .append(
                    b.skipped.entries
                        .sortedBy { it.key }
                        .joinToString(separator = ";") { (k, v) -> "${k.replace(';', ',').replace('=', ':')}=$v" },
                )
                .append('\n')
            // The kept lines and the CSS lines are stored as plain text and parsed again when the
            // cache is read.
            p.keptLines.forEach { sb.append(it).append('\n') }
            b.css.forEach { sb.append(it).append('\n') }
        }
        val govde = sb.toString()
        try {
            val govdeBaytlari = govde.toByteArray(Charsets.UTF_8)
            // File layout: header, then "govde=<sha256 of body>", then a "---" line, then the
            // body; readValidCache splits on that separator.
            store.writeCache(
                cacheHeader(active)
                    + "govde=${sha256Hex(govdeBaytlari)}\n---\n"
                    + govde,
            )
        } catch (e: Throwable) {
            // önbellek yazılamazsa yok sayılır
        }
    }

    /** Başlığı ve gövde özeti uyan önbelleği okur; eksik ya da bozuksa null döner. */
    private fun readValidCache(active: List<FilterListSource>): List<ListBuild>? {
        val raw = try {
            store.readCache()
        } catch (e: Throwable) {
            null
        } ?: return null
        // Everything up to and including the newline before "---" is header; the body starts after
        // the five separator characters.
        val separator = raw.indexOf("\n---\n").takeIf { it >= 0 } ?: return null
        val header = raw.substring(0, separator + 1)
        val body = raw.substring(separator + 5)
        val expected = cacheHeader(active)
        // A prefix match is required, so any change to the magic line, the engine format or the
        // list lines rejects the cache.
        if (!header.startsWith(expected)) return null
        // What follows the expected header must be exactly "govde=" plus a 64-character hex
        // digest; the check on the next line rejects any extra text.
        val digest = header
            .substring(expected.length)
            .trim()
            .removePrefix("govde=")
            .takeIf { it.length == 64 } ?: return null
        if (!header.substring(expected.length).trim().equals("govde=$digest")) return null
        // The stored body is hashed again, so a truncated or edited body is rejected.
        if (!sha256Hex(body.toByteArray(Charsets.UTF_8)).equals(digest, ignoreCase = true)) return null
        val builds = mutableListOf<ListBuild>()
        var id: String? = null
        var cosmetic = 0
        var skipped = emptyMap<String, Int>()
        val lines = StringBuilder()
        // Parses the lines gathered for the current list and clears the buffer; before the first
        // list marker it does nothing.
        fun flush() {
            val current = id ?: return
            val parsed = FilterListParser.parse(lines.toString(), current)
            // CSS satırları buildFromRaw'daki gibi yeniden çıkarılır
            builds += ListBuild(current, parsed, cosmetic, skipped, null, cssLinesOf(parsed))
            lines.setLength(0)
        }
        for (line in body.lineSequence()) {
            when {
                line.startsWith(LIST_MARK) -> {
                    flush()
                    // The three-character marker is dropped; the id comes first and the CSS count
                    // second, which falls back to 0 if missing or not a number.
                    val values = line.substring(3).split(' ')
                    id = values[0]
                    cosmetic = values.getOrNull(1)?.toIntOrNull() ?: 0
                }
                line.startsWith(SKIP_MARK) -> {
                    // Parts without '=' are dropped, and a count that is not a number becomes 0.
                    skipped = line.substring(3)
                        .split(';')
                        .filter { '=' in it }
                        .associate { it.substringBefore('=') to (it.substringAfter('=').toIntOrNull() ?: 0) }
                }
                // Empty lines, including the trailing one after the last newline, are not passed
                // to the parser.
                line.isNotEmpty() -> lines.append(line).append('\n')
            }
        }
        flush()
        // The cache is accepted only if it yields exactly the active ids in the same order. For
        // example, a list missing because it failed to parse last time makes this null.
        return builds.takeIf { it.map(ListBuild::id) == active.map(FilterListSource::id) }
    }

    private fun saveSettings() {
        // Format: "v=1", then one "acik=id" or "kapali=id" line per override, sorted by id so the
        // output is stable.
        val payload = buildString {
            append("v=1\n")
            enabledOverrides.toSortedMap().forEach { (id, on) ->
                appendLine((if (on) "acik=" else "kapali=") + id)
            }
        }
        try {
            store.writeSettings(payload)
        } catch (e: Throwable) {
            // ayar yazılamazsa yok sayılır
        }
    }

    /**
     * The file replaces all overrides. A read failure or a missing file leaves them untouched.
     */
    private fun loadSettings() {
        val raw = try {
            store.readSettings()
        } catch (e: Throwable) {
            null
        } ?: return
        val loaded = HashMap<String, Boolean>()
        for (line in raw.lineSequence()) {
            val key = line.substringBefore('=', missingDelimiterValue = "")
            val id = line.substringAfter('=', missingDelimiterValue = "")
            // Lines whose id is not in the catalog are skipped, and so is any key other than
            // "acik" or "kapali".
            if (catalog.none { it.id == id }) continue
            val on = when (key) { "acik" -> true; "kapali" -> false; else -> continue }
            loaded[id] = on
        }
        enabledOverrides = loaded
    }

    companion object {
        /** önbellek dosyasının ilk satırı */
        const val CACHE_MAGIC = "SILATV-FILTRE-ONBELLEK 1"

        const val ENGINE_FORMAT = "E1-E2v2-F3v2-1"

        /** atlanmış sayılmayan sayaç kovaları */
        private val NOT_SKIPPED = setOf(
            "yorum", "kosulla-kapali", "ag-engel", "ag-istisna",
            "badfilter", "css-gizle", "css-istisna", "css-genel")
        private val CSS_KINDS = setOf("css-gizle", "css-istisna")

        /** önbellekte liste başlığı ve atlama sayaçları satırlarının 3 karakterlik işaretleri */
        private const val LIST_MARK = "!L "
        private const val SKIP_MARK = "!S "

        /**
         * Gives 64 lowercase hex characters; callers compare digests ignoring case.
         */
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }

        /**
         * Removes the buckets that are not skips; for example {"yorum":5,"x":2} gives {"x":2}.
         */
        fun skippedOf(counts: Map<String, Int>): Map<String, Int> =
            counts.filterKeys { it !in NOT_SKIPPED }

        /**
         * Bir listenin önbelleğe yazılacak CSS kozmetik satırları: regex olmayan, CSS
         * türünde ve [CosmeticFilterEngine.isTooBroadLine]'a göre fazla geniş olmayan
         * satırlar, sıra korunarak.
         */
        internal fun cssLinesOf(parsed: ParsedFilterList): List<String> {
            val out = mutableListOf<String>()
            for (line in parsed.cosmeticLines) {
                if (line.startsWith("/")) continue // regex satırı; CSS satırı değil
                if (FilterListParser.cosmeticKind(line) !in CSS_KINDS) continue
                // A line is kept only if it passes all three checks, so the result can be shorter
                // than the CSS count from cssCosmeticOf.
                if (CosmeticFilterEngine.isTooBroadLine(line)) continue
                out += line
            }
            return out
        }

        /** CSS kozmetik kural sayısı (üç sayacın toplamı). */
        fun cssCosmeticOf(counts: Map<String, Int>): Int =
            (counts["css-gizle"] ?: 0) + (counts["css-istisna"] ?: 0) + (counts["css-genel"] ?: 0)

        /**
         * İçerik türüne ya da gövdenin ilk 2048 baytının başlangıcına göre yanıtın HTML
         * olup olmadığını sezer.
         */
        internal fun looksLikeHtml(body: ByteArray, contentType: String?): Boolean {
            // A content type such as "text/HTML; charset=utf-8" is enough on its own, whatever the
            // body holds.
            if (contentType != null && contentType.lowercase(Locale.ROOT).contains("html")) return true
            // Only a prefix is decoded. Leading whitespace and case are ignored, so "  <!DOCTYPE
            // HTML>" is detected.
            val head = String(body, 0, minOf(body.size, FilterListCatalog.SNIFF_BYTES), Charsets.UTF_8)
                .trimStart()
                .lowercase(Locale.ROOT)
            return head.startsWith("<!doctype html") || head.startsWith("<html") || head.startsWith("<head")
        }
    }
}
