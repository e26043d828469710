/*
 * Searches the NASA image-and-video API for video records and resolves a chosen record to playable
 * MP4 URLs, admitting only records whose metadata passes a rights check. search builds a query
 * URL, fetches JSON through getJson, screens each item with rightsOkFromSearch and turns the
 * survivors into SourceItems. resolve fetches the asset manifest, then the record's metadata.json,
 * applies rightsProblem and the license policy, and only after both pass does it pick MP4
 * variants. Every asset link goes through assetUrl, which pins the host, refuses query or fragment
 * and re-encodes the path with encodePath. getJson maps TLS, I/O, HTTP status, oversize and JSON
 * parse failures to ProviderResult.Failure reasons.
 */
package com.eltedor.silatvpro.provider

import java.io.IOException
import java.net.URLEncoder
import javax.net.ssl.SSLException

/**
 * NASA Image and Video Library.
 *
 * Yalnızca videolar (media_type=video) aranır; arşivin tamamı değil.
 *
 * API'de lisans alanı yoktur; bu nedenle hak denetimi öğe başına yapılır:
 *
 *  - merkez bilgisi bilinen NASA merkezlerinden biri olmalıdır;
 *  - ikincil yaratıcı belirtilmiş kayıtlar elenir;
 *  - NASA dışı fotoğrafçı/kredi satırı olan kayıtlar elenir.
 */
class NasaImageVideoProvider(
    private val fetcher: HttpFetcher = HttpUrlConnectionFetcher(),
    private val licensePolicy: LicensePolicy = LicensePolicy(),
    private val retryDelayMs: Long = 400L,
) : SourceProvider {

    override val id = PROVIDER_ID
    override val displayName = "NASA Image and Video Library"
    /**
     * Declares search support and MP4 as the only stream kind; licenseSource is a readable note,
     * not a value any check reads.
     */
    override val capabilities = ProviderCapabilities(
        search = true,
        streamKinds = setOf(StreamKind.MP4),
        licenseSource = "NASA yönergesi (ABD hükümeti işi) + öğe başına merkez/yaratıcı/kredi denetimi; API'de lisans alanı yok",
    )

    override fun search(query: SourceQuery): ProviderResult<SearchPage> {
        // If sanitizing leaves no terms, the call returns INVALID_INPUT before any request is
        // made.
        val terms = InternetArchiveProvider.sanitizeTerms(query.text)
        if (terms.isEmpty()) {
            return ProviderResult.Failure(
                ProviderResult.Reason.INVALID_INPUT, "Arama metni boş ya da geçersiz.",
            )
        }
        // The terms are joined with spaces and encoded as one q value; URLEncoder turns each space
        // into '+', which query strings accept as a space.
        val url = "$API/search?q=${enc(terms.joinToString(" "))}" +
            "&media_type=video&page_size=${query.safeLimit}&page=${query.safePage}"
        // A Failure from getJson is returned unchanged, so the caller sees its "[arama]" stage
        // tag.
        val json = when (val result = getJson(url, "arama")) {
            is ProviderResult.Failure -> return result
            is ProviderResult.Ok -> result.value
        }
        val root = jsonObj(json)
            ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[arama] Yanıt nesne değil.")
        val collection = jsonObj(root["collection"])
            ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[arama] Yanıtta 'collection' yok.")

        // rejected counts items that passed the shape, media_type and id checks but failed the
        // rights check; validCount counts every item that passed those checks, rejected ones
        // included.
        var rejected = 0
        var validCount = 0
        val items = mutableListOf<SourceItem>()
        // Items lacking an object, a data[0] map, media_type "video" or a valid nasa_id are
        // skipped silently and counted in neither tally.
        for (rawItem in jsonArr(collection["items"]).orEmpty()) {
            val obj = jsonObj(rawItem) ?: continue
            val data = jsonArr(obj["data"]).orEmpty()
            val meta = jsonObj(data.firstOrNull()) ?: continue
            if (jsonFirstString(meta["media_type"]) != "video") continue
            val nasaId = jsonFirstString(meta["nasa_id"]) ?: continue
            if (!isValidId(nasaId)) continue
            validCount++
            // ÖNEMLİ: üçüncü taraf kredisi olan kayıt oynatılmaz (bkz. sınıf açıklaması).
            if (!rightsOkFromSearch(meta)) { rejected++; continue }
            val title = InternetArchiveProvider.cleanText(jsonFirstString(meta["title"]), MAX_TITLE) ?: nasaId
            // Takes the first four characters of date_created: "2019-07-20T00:00:00Z" gives 2019,
            // while a non-numeric prefix or a year outside 1800..2100 gives null.
            val year = jsonFirstString(meta["date_created"])?.take(4)?.toIntOrNull()?.takeIf { it in 1800..2100 }
            // Uses the href of the first link whose rel is "preview"; because it goes through
            // assetUrl, a preview hosted elsewhere leaves the thumbnail null.
            val preview = jsonFirstString(
                jsonArr(obj["links"]).orEmpty().mapNotNull { jsonObj(it) }
                    .firstOrNull { jsonFirstString(it["rel"]) == "preview" }?.get("href"),
            )?.let { assetUrl(it) }
            items += SourceItem(
                providerId = id,
                id = nasaId,
                title = title,
                description = InternetArchiveProvider.cleanText(jsonFirstString(meta["description"]), MAX_DESCRIPTION),
                year = year,
                creator = "NASA (${jsonFirstString(meta["center"])})",
                thumbnailUrl = preview,
                detailsUrl = detailsUrl(nasaId),
                licenseUrl = PDM_URL,
            )
        }
        // Uses total_hits only when it parses as a Number; otherwise it falls back to validCount,
        // which covers this page alone.
        val total = (jsonObj(collection["metadata"])?.get("total_hits") as? Number)?.toInt() ?: validCount
        val more = jsonArr(collection["links"]).orEmpty().any { jsonFirstString(jsonObj(it)?.get("rel")) == "next" }
        val note = "images-api.nasa.gov (media_type=video; yalnız NASA merkezi kayıtları, üçüncü taraf kredisi olanlar elenir)" +
            (if (more) " • sonraki sayfa var" else "")
        return ProviderResult.Ok(SearchPage(items, total, rejected, note))
    }

    override fun resolve(itemId: String): ProviderResult<ResolvedStream> {
        if (!isValidId(itemId)) {
            return ProviderResult.Failure(ProviderResult.Reason.INVALID_INPUT, "Geçersiz kayıt kimliği.")
        }
        // enc turns a space into '+', which a path would read literally, so each '+' is rewritten
        // as %20: "a b" becomes "a+b" and then "a%20b".
        val manifest = when (val result = getJson("$API/asset/${enc(itemId).replace("+", "%20")}", "dosya")) {
            is ProviderResult.Failure -> return result
            is ProviderResult.Ok -> result.value
        }
        val root = jsonObj(manifest)
            ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[dosya] Yanıt nesne değil.")
        // Collects the string href of each manifest item; entries without one are dropped rather
        // than failing the call.
        val links = jsonArr(jsonObj(root["collection"])?.get("items")).orEmpty()
            .mapNotNull { jsonFirstString(jsonObj(it)?.get("href")) }
        if (links.isEmpty()) {
            return ProviderResult.Failure(ProviderResult.Reason.NOT_FOUND, "[dosya] Kayıt bulunamadı.")
        }
        // Caps the echoed id at 80 characters so that error messages stay short.
        val tag = " [kayıt: ${itemId.take(80)}]"

        // HAK KANITI ZORUNLU: metadata.json bulunamazsa veya ayrıştırılamazsa kayıt
        // kanıta dayalı doğrulanamaz; en korumacı sonuç NOT_PERMITTED'dir.
        val metaUrl = links.firstOrNull { it.substringAfterLast('/') == "metadata.json" }
            ?.let { assetUrl(it) }
            ?: return notPermitted("Eksik koşul: bu kaydın hak bilgisi (metadata.json) bulunamadı; kullanım izni doğrulanamıyor.$tag")
        // Küçük JSON: bayt sınırlı.
        val metaJson = when (val result = getJson(metaUrl, "hak", maxBytes = MAX_META_BYTES)) {
            is ProviderResult.Failure -> return result
            is ProviderResult.Ok -> result.value
        }
        // At this point metadata.json was found by an exact last-segment match, passed assetUrl
        // and was fetched within MAX_META_BYTES. A fetch failure keeps its own reason, while a
        // body that is not an object yields NOT_PERMITTED.
        val meta = jsonObj(metaJson)
            ?: return notPermitted("Eksik koşul: hak bilgisi çözümlenemedi; kullanım izni doğrulanamıyor.$tag")

        // Tüm bilinmeyen/ispatlanamayan durumlar reddedilir (no-licence = denied).
        val problem = rightsProblem(meta)
        if (problem != null) {
            return notPermitted("Eksik koşul: $problem Yalnızca NASA merkezi yapımı, üçüncü taraf kredisi olmayan kayıtlar oynatılır.$tag")
        }
        // Even after the rights check passes, the policy must accept the public domain mark. Both
        // gates run before file selection, so a refused record never exposes a URL.
        if (!licensePolicy.isAllowed(PDM_URL)) {
            return notPermitted("Lisans politikası kamu malı işaretini kabul etmiyor.$tag")
        }

        val files = mutableMapOf<String, String>()
        for (href in links) {
            val name = href.substringAfterLast('/')
            if (!name.endsWith(".mp4")) continue
            // "x~medium.mp4" gives "medium"; a name without '~' gives "", which is not in
            // VARIANT_ORDER and is skipped. putIfAbsent keeps the first href per variant in
            // manifest order.
            val variant = name.removeSuffix(".mp4").substringAfterLast('~', missingDelimiterValue = "")
            val url = assetUrl(href) ?: continue
            if (variant in VARIANT_ORDER) files.putIfAbsent(variant, url)
        }
        // Order follows VARIANT_ORDER, not the manifest, so medium wins over large whenever both
        // exist.
        val ordered = VARIANT_ORDER.mapNotNull { files[it] }
        val primary = ordered.firstOrNull()
            ?: return ProviderResult.Failure(
                ProviderResult.Reason.NO_PLAYABLE_FILE, "[dosya] Bu kayıtta oynatılabilir MP4 dosyası yok.$tag",
            )

        val title = jsonFirstString(meta["AVAIL:Title"]) ?: itemId
        // Every stream shares the title, license and source page, and sizeBytes is left unknown.
        fun stream(url: String, alts: List<ResolvedStream> = emptyList()) = ResolvedStream(
            url = url,
            kind = StreamKind.MP4,
            fileName = title,
            sizeBytes = null,
            licenseUrl = PDM_URL,
            sourcePageUrl = detailsUrl(itemId),
            alternatives = alts,
        )
        // With medium, large, small, mobile and orig present, medium is primary and large, small
        // and mobile become alternatives; the cap of three drops orig. Alternatives carry no
        // alternatives of their own.
        val alternatives = ordered.drop(1).take(MAX_ALTERNATIVES).map { stream(it) }
        return ProviderResult.Ok(stream(primary, alternatives))
    }

    private fun rightsOkFromSearch(d: Map<String, Any?>): Boolean {
        val center = jsonFirstString(d["center"])?.trim()?.uppercase()
        // The center is trimmed and upper-cased first, so " jsc " matches JSC.
        if (center == null || center !in NASA_CENTERS) return false
        if (!jsonFirstString(d["secondary_creator"]).isNullOrBlank()) return false
        if (!creditOk(jsonFirstString(d["photographer"]))) return false
        val textBlob = listOf(jsonFirstString(d["description"]), jsonFirstString(d["title"]))
            .filterNotNull().joinToString(" ").lowercase()
        if (textBlob.contains("©") || textBlob.contains("copyright")) return false
        return true
    }

    /** Null ⇒ güvenli; değerse ret sebebi. Bilinmeyen/ispatsız ⇒ ret. */
    internal fun rightsProblem(meta: Map<String, Any?>): String? {
        // HAK KANITI: merkez bilgisi yoksa ya da NASA merkezi dışındaysa ret.
        val center = jsonFirstString(meta["AVAIL:Center"])?.trim()?.uppercase()
        // The message reports the normalized center, or "yok" when it is absent.
        if (center == null || center !in NASA_CENTERS) return "merkez bilgisi ya da NASA merkezi doğrulanamadı (${center ?: "yok"})."
        // SÖZLEŞME: üçüncü taraf kredisi olan kayıt oynatılmaz.
        if (!jsonFirstString(meta["AVAIL:SecondaryCreator"]).isNullOrBlank()) {
            return "kayıtta ikincil yaratıcı (üçüncü taraf) belirtilmiş."
        }
        if (!creditOk(jsonFirstString(meta["AVAIL:Photographer"]))) return "fotoğrafçı/kredi NASA değil."
        if (!creditOk(jsonFirstString(meta["XMP:Credit"]))) return "kredi satırı NASA değil."
        return null
    }

    /**
     * An absent or blank credit passes; any other value must contain "NASA" in any case, so
     * "NASA/JSC" passes and a personal name alone fails.
     */
    private fun creditOk(value: String?): Boolean =
        value.isNullOrBlank() || value.contains("NASA", ignoreCase = true)

    private fun notPermitted(msg: String) =
        ProviderResult.Failure(ProviderResult.Reason.NOT_PERMITTED, msg)

    /**
     * Uses the same '+' to %20 rewrite as resolve, so ids containing spaces form valid path
     * segments.
     */
    private fun detailsUrl(nasaId: String) =
        "https://images.nasa.gov/details/${enc(nasaId).replace("+", "%20")}"

    /**
     * images-assets.nasa.gov URL'sini doğrular: şema, ana bilgisayar, yol.
     * % işaretleri yüzdece-kodlanmış biçimde korunur. Geçersizse null.
     */
    internal fun assetUrl(raw: String): String? {
        val trimmed = raw.trim()
        // Only an exact scheme-plus-host prefix ending in '/' is accepted, so a host that merely
        // starts with the asset host name fails. The http form is rebuilt as https below.
        val pathAndQuery = when {
            trimmed.startsWith("https://$ASSET_HOST/") -> trimmed.removePrefix("https://$ASSET_HOST")
            trimmed.startsWith("http://$ASSET_HOST/") -> trimmed.removePrefix("http://$ASSET_HOST")
            else -> return null
        }
        // Links that carry a query or fragment are refused outright rather than stripped.
        if (pathAndQuery.contains('?') || pathAndQuery.contains('#')) return null
        val encodedPath = encodePath(pathAndQuery)
        val url = "https://$ASSET_HOST$encodedPath"
        // UrlSafety güvenli saymazsa null döner ⇒ reddedilir.
        if (UrlSafety.check(url) != UrlSafety.Verdict.Safe) return null
        return url
    }

    /** Mevcut yüzdece kodları korur, kalanları (UTF-8) kodlar. */
    internal fun encodePath(path: String): String {
        // Example: "/a b%20c" becomes "/a%20b%20c", where the space is encoded and the existing
        // %20 is kept.
        val out = StringBuilder()
        var i = 0
        val isHex = { c: Char -> c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' }
        while (i < path.length) {
            val ch = path[i]
            val isPercentEscape = ch == '%' && i + 2 < path.length &&
                isHex(path[i + 1]) && isHex(path[i + 2])
            // Only the '%' is appended here; the two hex digits are then copied as ordinary
            // alphanumerics on the next passes. A '%' without hex digits falls through to the else
            // branch and becomes "%25".
            if (isPercentEscape) { out.append(ch); i++; continue }
            when {
                ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' -> out.append(ch)
                // Unreserved characters, sub-delimiters, ':', '@' and '/' stay literal in a path.
                ch in "-._~!\$&'()*+,;=:@/" -> out.append(ch)
                else -> {
                    // UTF-8 baytlarını yüzdece kodla
                    val cp = path.codePointAt(i)
                    val bytes = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8)
                    // Masking with 0xFF keeps negative bytes from being sign-extended into a
                    // longer hex string.
                    for (b in bytes) out.append('%').append("%02X".format(b.toInt() and 0xFF))
                    i += Character.charCount(cp)
                    continue
                }
            }
            i++
        }
        return out.toString()
    }

    // --- HTTP yardımcıları ---

    private fun getJson(url: String, stage: String, maxBytes: Int = MAX_JSON_BYTES):
        ProviderResult<Any> {
        val response = try {
            ProviderHttp.get(fetcher, url, mapOf("Accept" to "application/json"), maxBytes, 1, retryDelayMs)
        } catch (e: SSLException) {
            val d = TlsDiagnosis.diagnose(e)
            return ProviderResult.Failure(ProviderResult.Reason.TLS, "[$stage] ${d.tr} [${d.technical}]")
        } catch (e: IOException) {
            return ProviderResult.Failure(
                ProviderResult.Reason.NETWORK, ProviderHttp.networkMessage(stage, API_HOST, e),
            )
        }
        // A 404 is separated out as NOT_FOUND before the general non-2xx check.
        if (response.code == 404) {
            return ProviderResult.Failure(ProviderResult.Reason.NOT_FOUND, "[$stage] Kayıt bulunamadı (HTTP 404).")
        }
        if (response.code !in 200..299) {
            return ProviderResult.Failure(
                ProviderResult.Reason.HTTP_ERROR, ProviderHttp.httpMessage(stage, API_HOST, response.code),
            )
        }
        // A body cut off at maxBytes is refused rather than parsed as partial JSON.
        if (response.truncated) {
            return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[$stage] Yanıt boyut sınırını aştı.")
        }
        return try {
            ProviderResult.Ok(MiniJson.parse(response.bodyText))
        } catch (e: MiniJson.JsonException) {
            ProviderResult.Failure(ProviderResult.Reason.PARSE, "[$stage] Yanıt JSON olarak çözümlenemedi.")
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        private const val API_HOST = "images-api.nasa.gov"
        private const val ASSET_HOST = "images-assets.nasa.gov"
        private const val API = "https://$API_HOST"
        // Used both as the license of every item and stream and as the value the license policy
        // must allow.
        const val PDM_URL = "https://creativecommons.org/publicdomain/mark/1.0/"

        private const val MAX_ID = 300
        private const val MAX_TITLE = 160
        private const val MAX_DESCRIPTION = 500
        // Manifest and search bodies are capped at 2 MiB, and metadata.json at 512 KiB.
        private const val MAX_JSON_BYTES = 2 * 1024 * 1024
        private const val MAX_META_BYTES = 512 * 1024
        private const val MAX_ALTERNATIVES = 3

        /** Kalite tercihi sırası (orig yalnızca son çare). */
        private val VARIANT_ORDER = listOf("medium", "large", "small", "mobile", "preview", "orig")

        /** Kabul edilen NASA merkezi/kaynak kodları (resmi merkezler). */
        val NASA_CENTERS = setOf(
            "HQ", "ARC", "AFRC", "GRC", "GSFC", "JSC", "KSC", "LARC", "MSFC",
            "SSC", "NSSC", "WFF", "WSTF",
        )

        const val PROVIDER_ID = "nasa"

        // Accepts 1 to 300 characters, with no control characters and none of '/', '\', '?', '#'
        // or '%'. These characters could change the path or query once the id is placed in a URL.
        internal fun isValidId(s: String): Boolean =
            s.isNotEmpty() && s.length <= MAX_ID && s.none {
                it.isISOControl() || it == '/' || it == '\\' || it == '?' || it == '#' || it == '%'
            }
    }
}
