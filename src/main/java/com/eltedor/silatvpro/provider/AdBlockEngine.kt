package com.eltedor.silatvpro.provider

import com.eltedor.silatvpro.provider.AdBlockDomains.hostOfUrl
import com.eltedor.silatvpro.provider.AdBlockDomains.isPublicSuffix
import com.eltedor.silatvpro.provider.AdBlockDomains.isThirdParty
import com.eltedor.silatvpro.provider.AdBlockDomains.normalizeHost
import com.eltedor.silatvpro.provider.AdBlockDomains.registrableDomain
import com.eltedor.silatvpro.provider.AdBlockDomains.validDomainOrNull
import com.eltedor.silatvpro.provider.AdBlockSources.sha256Hex
import com.eltedor.silatvpro.provider.filter.BlockResponse
import com.eltedor.silatvpro.provider.filter.CosmeticFilterEngine
import com.eltedor.silatvpro.provider.filter.FilterRequest
import com.eltedor.silatvpro.provider.filter.FilterRequestPolicy
import com.eltedor.silatvpro.provider.filter.RequestFilter
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Host tabanli reklam/izleyici engelleyicinin cekirdegi.
 *
 * Iki katman vardir:
 * - [BUNDLED_SET]: paket icinde, her zaman etkin liste.
 * - [downloaded]: izinli kaynaklardan indirilmis listeler.
 * Her ikisi de degismez anlik goruntu olarak tutulur; guncelleme/yukleme
 * haritayi tamamen degistirerek yayinlar.
 * Yalnizca yukleyen sayfadan farkli (third-party) ve koruma listesinde
 * olmayan alan adlarina giden istekler engellenir.
 */
class AdBlockEngine(
    private val store: AdBlockStore,
    /** Hicbir zaman engellenmeyecek registrable alan adlari; her kontrolde yeniden okunur. */
    private val protectedDomains: () -> Set<String> = { emptySet() },
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    @Volatile private var enabled = true
    @Volatile var lastUpdateMs = 0L
        private set
    @Volatile private var siteOff = emptySet<String>()
    /** Indirilmis listeler: liste kimligine gore degismez anlik goruntu. */
    @Volatile private var downloaded = emptyMap<String, CompactDomainSet>()
    /** Kabul edilmis liste surumleri (kaynak basina); kalicilastirilir. */
    @Volatile private var versions = emptyMap<String, String>()
    // listGen is a plain HashMap and is only touched inside synchronized(listLock).
    private val listGen = HashMap<String, Long>()
    private val listLock = Any()
    /** Bu sayfada engellenen istek sayisi. */
    private val blocked = AtomicInteger(0)

    @Volatile private var requestFilter: RequestFilter? = null
    private val filterErrors = AtomicInteger(0)

    @Volatile private var cosmeticFilter: CosmeticFilterEngine? = null
    @Volatile private var pageFlagsOf: ((String) -> Int)? = null
    private val cosmeticErrors = AtomicInteger(0)

    private val hostsExceptions = AtomicInteger(0)
    val hostsExceptionsOnThisPage: Int get() = hostsExceptions.get()

    // Construction reads the settings from the store synchronously.
    init {
        loadSettings()
    }

    // Recomputed on every read from the current snapshot.
    val downloadedCount: Int get() = downloaded.values.sumOf { it.size }

    val listVersion: String get() = versions[AdBlockSources.STEVENBLACK_ID].orEmpty()

    /** Bir kaynagin yuklu kayit sayisi (yoksa 0). */
    fun listCount(id: String): Int = downloaded[id]?.size ?: 0

    /** Bir kaynagin kabul edilmis surum dizgisi (yoksa bos). */
    fun listVersionOf(id: String): String = versions[id].orEmpty()

    /** Toplam etkin engelleme boyutu — istatistik amaciyla. */
    val listSize: Int get() = AdBlockDomains.BUNDLED.size + downloadedCount
    /** Bu sayfada engellenen istek sayisi. */
    val blockedOnThisPage: Int get() = blocked.get()
    /** Sayfa sayaclarini sifirlar. */
    fun resetPageCounter() { blocked.set(0); hostsExceptions.set(0) }

    fun getEnabled(): Boolean = enabled
    fun setEnabled(on: Boolean) { enabled = on; saveSettings() }

    /** Sayfanin registrable alan adi (site anahtari). */
    fun siteKey(pageUrl: String?): String? =
        registrableDomain(hostOfUrl(pageUrl))

    /** Engelleme genel olarak ve bu site icin acik mi. */
    fun isSiteEnabled(pageUrl: String?): Boolean {
        // A page with no registrable domain counts as enabled, because siteOff cannot hold a key
        // for it.
        val site = siteKey(pageUrl)
        return enabled && (site == null || site !in siteOff)
    }

    fun setSiteEnabled(pageUrl: String?, on: Boolean) {
        val site = siteKey(pageUrl) ?: return
        siteOff = if (on) siteOff - site else siteOff + site
        saveSettings()
    }

    fun sitesDisabled(): Set<String> = siteOff

    /** Host veya ust alan adlarindan biri paket ya da indirilmis listelerde mi. */
    private fun listed(host: String): Boolean {
        val h = normalizeHost(host) ?: return false
        val lists = downloaded.values
        var idx = 0
        // Each pass checks the suffix starting at idx, then drops the leftmost label. For
        // "a.ads.example.com" it checks "a.ads.example.com", "ads.example.com" and "example.com",
        // then stops at "com", so a bare last label is never looked up.
        while (true) {
            val dot = h.indexOf('.', idx)
            if (dot < 0) return false // tek etiket: listelere bakilmaz.
            if (BUNDLED_SET.containsSuffix(h, idx)) return true
            for (l in lists) if (l.containsSuffix(h, idx)) return true
            idx = dot + 1
        }
    }

    /** Host'un registrable alan adi koruma listesinde mi (bkz. [protectedDomains]). */
    private fun isProtected(host: String): Boolean {
        val e = registrableDomain(host) ?: return false
        return e in protectedDomains()
    }

    /** Bir alt kaynak isteginin hosts katmaninca engellenmesi kararı; engellenirse sayac artar. */
    fun shouldBlockRequest(requestUrl: String?, pageUrl: String?, isMainFrame: Boolean): Boolean {
        return if (hostsWouldBlock(requestUrl, pageUrl, isMainFrame)) {
            blocked.incrementAndGet()
            true
        } else false
    }

    /** hosts kararı, sayac artirmadan. */
    private fun hostsWouldBlock(requestUrl: String?, pageUrl: String?, isMainFrame: Boolean): Boolean {
        if (!enabled) return false
        // Main-frame requests are never blocked by the hosts layer. Navigation has its own checks
        // in shouldBlockNavigation.
        if (isMainFrame) return false
        if (!isSiteEnabled(pageUrl)) return false
        val reqHost = hostOfUrl(requestUrl) ?: return false
        val pageHost = hostOfUrl(pageUrl)
        if (!isThirdParty(reqHost, pageHost)) return false
        if (isProtected(reqHost)) return false
        return listed(reqHost)
    }

    /** Yalnizca paket listesine bakar (indirilmis listeler haric). */
    private fun bundledListed(host: String): Boolean {
        val h = normalizeHost(host) ?: return false
        var idx = 0
        while (true) {
            val dot = h.indexOf('.', idx)
            if (dot < 0) return false
            if (BUNDLED_SET.containsSuffix(h, idx)) return true
            idx = dot + 1
        }
    }

    fun setRequestFilter(filter: RequestFilter?) {
        requestFilter = filter
        // Reset so a newly set filter gets the full MAX_FILTER_ERRORS budget.
        filterErrors.set(0)
    }

    val hasRequestFilter: Boolean get() = requestFilter != null

    fun setCosmeticFilter(filter: CosmeticFilterEngine?, pageFlags: ((String) -> Int)?) {
        cosmeticFilter = filter
        this.pageFlagsOf = pageFlags
        cosmeticErrors.set(0)
    }

    val hasCosmeticFilter: Boolean get() = cosmeticFilter != null

    /**
     * Sayfa icin kozmetik seciciler. Yalnizca http/https sayfalarinda ve site
     * acikken; hata sayisi sinira ulasinca kozmetik filtre devre disi kalir.
     */
    fun cosmeticSelectors(pageUrl: String?): List<String> {
        val fe = cosmeticFilter ?: return emptyList()
        if (pageUrl == null || !isSiteEnabled(pageUrl)) return emptyList()
        // A URL without "://" gives an empty scheme and is rejected.
        val scheme = pageUrl.substringBefore("://", "").lowercase()
        if (scheme != "http" && scheme != "https") return emptyList()
        return try {
            val flags = pageFlagsOf?.invoke(pageUrl) ?: 0
            fe.selectorsFor(hostOfUrl(pageUrl), flags)
        } catch (_: Throwable) {
            // After MAX_FILTER_ERRORS failures the cosmetic filter is dropped until
            // setCosmeticFilter is called again.
            if (cosmeticErrors.incrementAndGet() >= MAX_FILTER_ERRORS) cosmeticFilter = null
            emptyList()
        }
    }

    /** Istek filtresi hata sayisi. */
    val filterErrorCount: Int get() = filterErrors.get()

    /**
     * Istek icin engelleme yaniti; `null` ise istek serbest birakilir.
     * Once hosts katmani, sonra (varsa) istek filtresi degerlendirilir.
     */
    fun requestVerdict(
        requestUrl: String?,
        pageUrl: String?,
        isMainFrame: Boolean,
        accept: String? = null,
        method: String = "GET",
        origin: String? = null,
    ): BlockResponse? {
        // The hosts layer is tried first. A request it blocks never reaches filterVerdict, so it
        // is counted once, either as blocked or as a hosts exception.
        if (hostsWouldBlock(requestUrl, pageUrl, isMainFrame)) {
            // Filtredeki site istisnasi hosts engelini kaldirir; ayri sayacta tutulur.
            if (requestUrl != null && hostsExceptionApplies(requestUrl, pageUrl, accept, method)) {
                hostsExceptions.incrementAndGet()
                return null
            }
            blocked.incrementAndGet()
            return BlockResponse.HOSTS_EMPTY
        }
        val f = requestFilter ?: return null
        // These checks repeat the hosts preconditions because the filter path runs even when no
        // hosts list matched.
        if (!enabled || isMainFrame || requestUrl == null || !isSiteEnabled(pageUrl)) return null
        return try {
            filterVerdict(f, requestUrl, pageUrl, accept, method, origin)
        } catch (_: Throwable) {
            // Hata sayisi sinira ulasinca istek filtresi devre disi kalir.
            if (filterErrors.incrementAndGet() >= MAX_FILTER_ERRORS) requestFilter = null
            null
        }
    }

    /** Paket listesinde olmayan bir hosts engeli icin filtrede site istisnasi var mi. */
    private fun hostsExceptionApplies(
        url: String,
        pageUrl: String?,
        accept: String?,
        method: String,
    ): Boolean {
        val f = requestFilter ?: return false
        return try {
            val host = hostOfUrl(url) ?: return false
            // Bundled entries cannot be lifted by a filter exception. Only hosts from the
            // downloaded lists can.
            if (bundledListed(host)) return false
            val type = FilterRequestPolicy.inferType(url, false, accept)
            if (type == 0) return false
            f.siteException(FilterRequest(url, pageUrl, type, method)) != null
        } catch (_: Throwable) {
            if (filterErrors.incrementAndGet() >= MAX_FILTER_ERRORS) requestFilter = null
            false
        }
    }

    private fun filterVerdict(
        f: RequestFilter,
        url: String,
        pageUrl: String?,
        accept: String?,
        method: String,
        origin: String?,
    ): BlockResponse? {
        val scheme = url.substringBefore("://", "").lowercase()
        // WebSocket schemes are filtered as well as http and https.
        if (scheme != "https" && scheme != "http" && scheme != "wss" && scheme != "ws") return null
        val reqHost = normalizeHost(hostOfUrl(url)) ?: return null
        val type = FilterRequestPolicy.inferType(url, false, accept)
        // Stream or media requests and player or infrastructure hosts are always let through by
        // the filter layer.
        if (FilterRequestPolicy.isStreamOrMedia(url, type)) return null
        if (FilterRequestPolicy.isPlayerOrInfraHost(reqHost)) return null
        val pageHost = hostOfUrl(pageUrl)
        val srcThirdParty = isThirdParty(reqHost, pageHost)
        val reqProtected = isProtected(reqHost)
        val safeForList = srcThirdParty && !reqProtected
        // Birinci taraf veya korunan isteklerde turu 0 ya da 16 olanlar eslestirilmez.
        if (!safeForList && (type == 16 || type == 0)) return null
        // The last argument is true only when the type could not be inferred (type 0).
        val d = f.match(FilterRequest(url, pageUrl, type, method, type == 0))
        if (!d.blocked) return null
        // Alan adi genelindeki kurallar birinci taraf / korunan istekleri engellemez.
        if (!safeForList && FilterRequestPolicy.isDomainWideRule(d.filterText)) return null
        blocked.incrementAndGet()
        return BlockResponse.forFilter(d, origin)
    }

    /** Listedeki ucuncu taraf bir hedefe gezinme engellenir mi; engellenirse sayac artar. */
    fun shouldBlockNavigation(targetUrl: String?, currentPageUrl: String?): Boolean {
        if (!enabled) return false
        if (!isSiteEnabled(currentPageUrl)) return false
        val h = hostOfUrl(targetUrl) ?: return false
        if (!isThirdParty(h, hostOfUrl(currentPageUrl))) return false
        if (isProtected(h)) return false
        if (!listed(h)) return false
        blocked.incrementAndGet()
        return true
    }

    /** Istek bilinen bir reklam host'una mi gidiyor; karar vermez, sayac artirmaz. */
    fun isKnownAdHost(requestUrl: String?, pageUrl: String?): Boolean {
        val h = hostOfUrl(requestUrl) ?: return false
        if (!isThirdParty(h, hostOfUrl(pageUrl))) return false
        if (isProtected(h)) return false
        return listed(h)
    }

    /**
     * Kullanici hareketi olmadan, sunucu yonlendirmesi disinda ana cercevede
     * listedeki ucuncu taraf bir hedefe yapilan betik yonlendirmesi engellenir mi.
     */
    fun shouldBlockScriptRedirect(
        targetUrl: String?,
        currentPageUrl: String?,
        hasGesture: Boolean,
        isServerRedirect: Boolean,
        isMainFrame: Boolean,
    ): Boolean {
        // A user gesture or a server redirect always lets the redirect through.
        if (!enabled || !isMainFrame || hasGesture || isServerRedirect) return false
        if (!isSiteEnabled(currentPageUrl)) return false
        val target = hostOfUrl(targetUrl) ?: return false
        // Unlike shouldBlockNavigation, an unknown current page host means no block here.
        val current = hostOfUrl(currentPageUrl) ?: return false
        if (!isThirdParty(target, current)) return false
        if (isProtected(target)) return false
        if (!listed(target)) return false
        blocked.incrementAndGet()
        return true
    }

    /** Tum izinli kaynaklari sirayla gunceller. */
    fun updateAll(fetcher: HttpFetcher): List<Pair<PinnedList, AdListUpdate>> =
        AdBlockSources.LISTS.map { list -> list to updateFromRemote(fetcher, list) }

    /**
     * Sabitlenmis bir listeyi indirir; adres, https, boyut, SHA-256 ozeti ve
     * icerik denetimlerinden gecerse kaydeder ve yayinlar.
     */
    fun updateFromRemote(
        fetcher: HttpFetcher,
        pinned: PinnedList = AdBlockSources.PINNED,
    ): AdListUpdate {
        if (pinned.url !in AdBlockSources.ALLOWED_URLS) {
            return AdListUpdate.Rejected("Bu adres izinli liste kaynakları arasında değil; indirilmedi.")
        }
        val response = try {
            fetcher.get(pinned.url, emptyMap(), AdBlockSources.MAX_BYTES)
        } catch (_: IOException) {
            return AdListUpdate.Failed("Liste indirilemedi: ağ hatası. Mevcut liste korundu.")
        }
        if (response.code != 200) {
            return AdListUpdate.Failed("Liste indirilemedi (HTTP ${response.code}). Mevcut liste korundu.")
        }
        if (!response.finalUrl.startsWith("https://")) {
            return AdListUpdate.Rejected("Yönlendirme https dışına çıktı; liste reddedildi.")
        }
        if (response.truncated) {
            return AdListUpdate.Rejected("Liste beklenen boyut sınırını aştı; reddedildi. Mevcut liste korundu.")
        }
        // Length and digest must both match the pinned values. Hex case is ignored, so upper- and
        // lower-case digests compare equal.
        if (response.body.size != pinned.sizeBytes ||
            !sha256Hex(response.body).equals(pinned.sha256Hex, ignoreCase = true)) {
            return AdListUpdate.Rejected("Liste özeti (SHA-256) beklenen değerle eşleşmiyor; reddedildi. Mevcut liste korundu.")
        }
        val mime = response.contentType?.lowercase().orEmpty()
        if (mime.contains("html")) {
            return AdListUpdate.Rejected("Yanıt bir liste değil (HTML); reddedildi. Mevcut liste korundu.")
        }
        val parsed = AdBlockSources.parse(pinned, response.bodyText)
        if (parsed.tooMany) return AdListUpdate.Rejected("Liste çok fazla kayıt içeriyor; reddedildi.")
        val total = parsed.domains.size + parsed.rejectedLines
        if (parsed.domains.size < pinned.minEntries) {
            return AdListUpdate.Rejected("Listede yeterli geçerli kayıt yok (${parsed.domains.size}); reddedildi. Mevcut liste korundu.")
        }
        // Gecersiz satirlar toplamin beste birini asarsa liste reddedilir.
        if (parsed.rejectedLines * 5 > total) {
            return AdListUpdate.Rejected("Listede çok fazla geçersiz satır var; reddedildi. Mevcut liste korundu.")
        }
        val set = CompactDomainSet.of(parsed.domains)
        // The file is written before the in-memory maps change. If the write throws, nothing is
        // published and the version is not recorded.
        store.writeListById(pinned.id, set.asSequence().joinToString("\n"))
        synchronized(listLock) {
            // Nesil artar; esza-zamanli loadLists eski disk verisiyle bunu ezmez.
            listGen[pinned.id] = (listGen[pinned.id] ?: 0L) + 1L
            downloaded = downloaded + (pinned.id to set)
            versions = versions + (pinned.id to pinned.version)
        }
        lastUpdateMs = clock()
        saveSettings()
        return AdListUpdate.Updated(parsed.domains.size, parsed.rejectedLines)
    }

    @Synchronized
    private fun saveSettings() {
        val sb = StringBuilder()
        sb.append("v=1\n")
        sb.append("enabled=").append(if (enabled) 1 else 0).append('\n')
        sb.append("updated=").append(lastUpdateMs).append('\n')
        // Sorting keeps the file output stable for the same state.
        for ((id, ver) in versions.toSortedMap()) {
            // Newlines in a version are replaced so one value cannot add extra lines to the
            // settings file.
            sb.append("lv.").append(id).append('=').append(ver.replace('\n', ' ')).append('\n')
        }
        for (s in siteOff.sorted()) sb.append("off=").append(s).append('\n')
        store.writeSettings(sb.toString())
    }

    private fun loadSettings() {
        // A missing or blank settings file keeps the defaults: enabled, no sites off, no versions.
        val text = store.readSettings() ?: return
        if (text.isBlank()) return
        val off = HashSet<String>()
        val vers = HashMap<String, String>()
        for (line in text.lineSequence()) {
            val key = line.substringBefore('=', "")
            val value = line.substringAfter('=', "")
            when {
                // Any value other than "1" turns blocking off.
                key == "enabled" -> enabled = (value == "1")
                key == "updated" -> lastUpdateMs = value.toLongOrNull() ?: 0L
                key == "off" -> {
                    validDomainOrNull(value.lowercase())?.let { off.add(it) }
                }
                // Eski bicim: tek liste surumu.
                key == "lv" -> vers[AdBlockSources.STEVENBLACK_ID] = value.take(120)
                key.startsWith("lv.") -> {
                    val id = key.removePrefix("lv.")
                    // Versions for unknown list ids are dropped. Every stored version is capped at
                    // 120 characters.
                    if (AdBlockSources.byId(id) != null) {
                        vers[id] = value.take(120)
                    }
                }
            }
        }
        // Both sets are replaced as a whole, so site or version lines missing from the file are
        // cleared.
        siteOff = off
        versions = vers
    }

    /** Diskteki indirilmis listeleri yukler; hatalar [listLoadError] icinde toplanir. */
    fun loadLists() {
        var lastErrors: String? = null
        for (list in AdBlockSources.LISTS) {
            // The generation is read before the disk read, so any update that lands during the
            // read makes the comparison below fail.
            val gen = synchronized(listLock) { listGen[list.id] ?: 0L }
            try {
                val text = store.readListById(list.id)
                if (text != null && !text.isBlank()) {
                    val domains = ArrayList<String>()
                    for (line in text.lineSequence()) {
                        val h = validDomainOrNull(line.trim().lowercase()) ?: continue
                        // Public suffixes and the never-block bare names are filtered at load
                        // time, as well as when parsed on download.
                        if (isPublicSuffix(h) || h in AdBlockDomains.NEVER_BLOCK_BARE) {
                            continue
                        }
                        domains.add(h)
                    }
                    val fresh = CompactDomainSet.of(domains)
                    synchronized(listLock) {
                        // Okuma sirasinda liste guncellendiyse yeni veri korunur.
                        if ((listGen[list.id] ?: 0L) == gen) downloaded = downloaded + (list.id to fresh)
                    }
                }
            } catch (t: Throwable) {
                // Errors accumulate as "id:ExceptionName" joined by ", ". A failing list does not
                // stop the others from loading.
                lastErrors = "${lastErrors.orEmpty()}${if (lastErrors == null) "" else ", "}${list.id}:${t.javaClass.simpleName}"
            }
        }
        listLoadError = lastErrors
        // listsReady is set even when some lists failed. listLoadError tells the two cases apart.
        listsReady = true
    }

    @Volatile var listLoadError: String? = null
        private set
    @Volatile var listsReady = false
        private set

    companion object {
        const val MAX_FILTER_ERRORS = 20

        /**
         * Built once per process and shared by all engines.
         */
        private val BUNDLED_SET: CompactDomainSet = CompactDomainSet.of(AdBlockDomains.BUNDLED)
    }
}
