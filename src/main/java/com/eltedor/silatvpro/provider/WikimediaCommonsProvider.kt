/*
 * Searches Wikimedia Commons for video files and resolves one file into a playable stream, using
 * the MediaWiki query API. Both search and resolve build a query URL and fetch it with getJson,
 * which turns transport, HTTP, size and JSON problems into Failure results. They then read page
 * objects whose videoinfo or imageinfo entry carries the mime type, URLs, derivatives and
 * extmetadata. A record passes only if licenseUrlOf yields a URL that licensePolicy allows.
 * choicesOf ranks the original file and its WebM/MP4 derivatives, and resolve returns the best one
 * with up to three alternatives.
 */
package com.eltedor.silatvpro.provider

import java.io.IOException
import java.net.URLEncoder
import javax.net.ssl.SSLException

/**
 * Wikimedia Commons kaynağı — MediaWiki Action API (https://commons.wikimedia.org/w/api.php).
 *
 * Yalnızca `extmetadata` içindeki lisansı [LicensePolicy]’den geçen video
 * dosyaları listelenir ve oynatılır. Lisans ve kaynak sayfa her
 * [ResolvedStream]’e eklenir.
 */
class WikimediaCommonsProvider(
    private val fetcher: HttpFetcher = HttpUrlConnectionFetcher(),
    private val licensePolicy: LicensePolicy = LicensePolicy(),
    private val retryDelayMs: Long = 400L
) : SourceProvider {

    /**
     * This id is stamped as providerId on every SourceItem that parsePage builds.
     */
    override val id = PROVIDER_ID
    override val displayName = "Wikimedia Commons"
    override val capabilities = ProviderCapabilities(
        search = true,
        streamKinds = setOf(StreamKind.WEBM, StreamKind.MP4),
        licenseSource =
            "Commons API videoinfo.extmetadata → LicenseUrl / LicenseShortName " +
            "(CC BY, CC BY-SA, CC0, kamu malı)"
    )

    // ── Arama ───────────────────────────────────────────────────────────────

    override fun search(query: SourceQuery): ProviderResult<SearchPage> {
        // The terms are joined after a "filetype:video " prefix in searchUrl, so an empty list is
        // rejected before any network call.
        val terms = InternetArchiveProvider.sanitizeTerms(query.text)
        if (terms.isEmpty()) {
            return ProviderResult.Failure(
                ProviderResult.Reason.INVALID_INPUT,
                "Arama metni boş ya da geçersiz."
            )
        }
        val limit = query.safeLimit
        // The page is 1-based, so page 3 with a limit of 20 gives offset 40.
        val offset = (query.safePage - 1) * limit

        val root = when (val res = getJson(searchUrl(terms, limit, offset), "arama")) {
            is ProviderResult.Failure -> return res
            is ProviderResult.Ok -> jsonObj(res.value)
                ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[arama] Yanıt nesne değil.")
        }
        // An "error" object inside a JSON body that was parsed successfully is still reported as
        // HTTP_ERROR, naming the API's error code, or "bilinmiyor" if there is none.
        jsonObj(root["error"])?.let { err ->
            val code = jsonFirstString(err["code"]) ?: "bilinmiyor"
            return ProviderResult.Failure(ProviderResult.Reason.HTTP_ERROR, "[arama] Commons API hatası: $code.")
        }

        // The pages array does not come back in result order, so pages are sorted by the API's
        // "index". Pages without an index go last.
        val pages = jsonArr(jsonObj(root["query"])?.get("pages"))
            .orEmpty().mapNotNull { jsonObj(it) }
            .sortedBy { (it["index"] as? Number)?.toInt() ?: Int.MAX_VALUE } // sıralama API’de ("index")

        // evaluated counts pages that reached the license gate, whether they were kept or
        // excluded. Skipped pages count toward neither total.
        var evaluated = 0
        var excluded = 0
        val items = mutableListOf<SourceItem>()
        for (page in pages) {
            when (val parsed = parsePage(page)) {
                is Parsed.Item -> { evaluated++; items.add(parsed.item) }
                is Parsed.Excluded -> { evaluated++; excluded++ }
                Parsed.Skip -> Unit // kimlik/dosya bilgisi yok, video değil ya da oynatılabilir dosya yok
            }
        }
        val note = buildString {
            append("commons.wikimedia.org/w/api.php (filetype:video; lisans: CC BY/BY-SA/CC0/kamu malı)")
            // Only the presence of a "continue" key is checked. Its contents are not used to
            // compute the next offset.
            if (root["continue"] != null) append(" • sonraki sayfa var")
        }
        return ProviderResult.Ok(SearchPage(items, evaluated, excluded, note))
    }

    /**
     * There are three outcomes for a page. Item is listed. Excluded failed the license gate and is
     * counted. Skip is not a usable video and is ignored.
     */
    private sealed class Parsed {
        class Item(val item: SourceItem) : Parsed()
        object Excluded : Parsed()
        object Skip : Parsed()
    }

    private fun parsePage(p: Map<String, Any?>): Parsed {
        // A page is skipped if it has no numeric pageid, no info entry, no VIDEO media type, or no
        // playable choice. A null mediatype also skips, because the comparison must be exactly
        // true.
        val pageId = (p["pageid"] as? Number)?.toLong() ?: return Parsed.Skip
        val info = infoOf(p) ?: return Parsed.Skip
        if (jsonFirstString(info["mediatype"])?.equals("VIDEO", true) != true) return Parsed.Skip
        if (choicesOf(info).isEmpty()) return Parsed.Skip // izinli türde dosyası yok

        val em = jsonObj(info["extmetadata"])
        // Lisans kapısı: yalnızca URL işareti politikadan geçen kayıt listeye girer.
        val licenseUrl = licenseUrlOf(em)
        // Both a missing license and a license the policy rejects give Excluded, so such records
        // never reach the list.
        if (licenseUrl == null || !licensePolicy.isAllowed(licenseUrl)) return Parsed.Excluded

        val rawTitle = jsonFirstString(p["title"]).orEmpty() // "File:Ad.webm"
        val fileTitle = rawTitle.removePrefix("File:")
        val title = InternetArchiveProvider.cleanText(metaValue(em, "ObjectName"), MAX_TITLE)
            ?: fileTitle.substringBeforeLast('.').replace('_', ' ').ifBlank { pageId.toString() }
        val description = InternetArchiveProvider.cleanText(metaValue(em, "ImageDescription"), MAX_DESCRIPTION)
        // The first four-digit year from 1800 to 2099 is taken, so "2012-05-03 10:00" gives 2012.
        // Text with no such year gives null.
        val year = InternetArchiveProvider.cleanText(metaValue(em, "DateTimeOriginal"), 40)
            ?.let { Regex("(1[89]|20)\\d{2}").find(it)?.value?.toIntOrNull() }

        return Parsed.Item(
            SourceItem(
                providerId = id,
                id = pageId.toString(),
                title = title,
                description = description,
                year = year,
                detailsUrl = commonsPageUrl(jsonFirstString(info["descriptionurl"]), jsonFirstString(p["title"])),
                licenseUrl = licenseUrl
            )
        )
    }

    // ── Çözümleme ───────────────────────────────────────────────────────────

    override fun resolve(itemId: String): ProviderResult<ResolvedStream> {
        val query: String
        // An id is either "title:" followed by a full "File:..." title, or a numeric page id of 1
        // to 12 digits. Anything else is INVALID_INPUT before any request is made.
        if (itemId.startsWith(TITLE_PREFIX)) {
            val title = itemId.removePrefix(TITLE_PREFIX)
            if (!isValidFileTitle(title)) return ProviderResult.Failure(ProviderResult.Reason.INVALID_INPUT, "Geçersiz kayıt kimliği.")
            query = titleUrl(title)
        } else if (ID_REGEX.matches(itemId)) {
            query = pageUrl(itemId)
        } else {
            return ProviderResult.Failure(ProviderResult.Reason.INVALID_INPUT, "Geçersiz kayıt kimliği.")
        }

        val root = when (val res = getJson(query, "dosya")) {
            is ProviderResult.Failure -> return res
            is ProviderResult.Ok -> jsonObj(res.value)
                ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[dosya] Yanıt nesne değil.")
        }
        // Only the first page in the response is used. A single title or id yields one page.
        val page = jsonObj(jsonArr(jsonObj(root["query"])?.get("pages")).orEmpty().firstOrNull())
            ?: return ProviderResult.Failure(ProviderResult.Reason.NOT_FOUND, "[dosya] Kayıt bulunamadı.")
        // missing=true → bulunamadı
        if (jsonTruthy(page["missing"])) return ProviderResult.Failure(ProviderResult.Reason.NOT_FOUND, "[dosya] Kayıt bulunamadı (silinmiş olabilir).")
        val info = infoOf(page) ?: return ProviderResult.Failure(ProviderResult.Reason.NOT_FOUND, "[dosya] Dosya bilgisi yok.")

        // Lisans kısa adı hata mesajlarına eklenir.
        val em = jsonObj(info["extmetadata"])
        val licenseClass = metaValue(em, "LicenseShortName")
        // Every failure after this point appends the item id and the license short name, or "yok"
        // if there is none.
        val licenseNote = " [kayıt: $itemId • lisans: ${licenseClass ?: "yok"}]"
        val licenseUrl = licenseUrlOf(em)
        // The license gate runs before the media-type check. An unlicensed non-video is therefore
        // reported as NOT_PERMITTED, not as NO_PLAYABLE_FILE.
        if (licenseUrl == null || !licensePolicy.isAllowed(licenseUrl)) {
            return ProviderResult.Failure(
                ProviderResult.Reason.NOT_PERMITTED,
                "Eksik koşul: bu dosyanın lisansı doğrulanamadı ya da uygulamanın " +
                    "izin verdiği türlerden değil. Yalnızca kamu malı/CC0, CC BY " +
                    "ve CC BY-SA işaretli kayıtlar oynatılır.$licenseNote"
            )
        }

        // String?.equals is false for a null mediatype, so a missing value is treated as not a
        // video.
        if (!jsonFirstString(info["mediatype"]).equals("VIDEO", true)) {
            return ProviderResult.Failure(
                ProviderResult.Reason.NO_PLAYABLE_FILE,
                "[dosya] Bu kayıt bir video değil.$licenseNote"
            )
        }

        val choices = choicesOf(info)
        if (choices.isEmpty()) {
            val mime = jsonFirstString(info["mime"]) ?: "bilinmiyor"
            // Güvenlik doğrulaması başarısızsa açık mesaj; değilse “kaynak
            // henüz dönüşüm üretmemiş” yanıtı.
            if (jsonFirstString(info["url"])?.let { cleanFileUrl(it) } == null &&
                jsonFirstString(info["url"]) != null
            ) {
                return ProviderResult.Failure(
                    ProviderResult.Reason.NOT_PERMITTED,
                    "[dosya] Dosya adresi güvenlik denetiminden geçemedi " +
                        "(yalnız https://upload.wikimedia.org).$licenseNote"
                )
            }
            return ProviderResult.Failure(
                ProviderResult.Reason.NO_PLAYABLE_FILE,
                "[dosya] Dosya biçimi ($mime) oynatıcıda doğrudan açılamıyor ve " +
                    "Commons henüz WebM/MP4 dönüşümü üretmemiş. Dönüşümler yeni " +
                    "yüklenen dosyalarda birkaç saat sürebilir; başka bir kayıt " +
                    "seçin ya da daha sonra deneyin.$licenseNote"
            )
        }
        val best = choices.first() // choicesOf öncelik sırasıyla döner

        // If there is no title, the last path segment of the chosen URL is used as the file name.
        val title = jsonFirstString(page["title"]).orEmpty().removePrefix("File:")
            .ifBlank { best.url.substringAfterLast('/') }
        val sourcePage = commonsPageUrl(jsonFirstString(info["descriptionurl"]), jsonFirstString(page["title"]))
        val stream = resolveStream(
            title = title,
            license = licenseUrl,
            page = sourcePage,
            choice = best,
            alternatives = choices.drop(1).take(MAX_ALTERNATIVES).map {
                // At most MAX_ALTERNATIVES lower-ranked choices become alternatives. Each has an
                // empty alternatives list of its own, so nesting stops at one level.
                resolveStream(title, licenseUrl, sourcePage, it)
            }
        )
        return ProviderResult.Ok(stream)
    }

    private fun resolveStream(
        title: String,
        license: String,
        page: String,
        choice: Choice,
        alternatives: List<ResolvedStream> = emptyList()
    ) = ResolvedStream(
        url = choice.url,
        kind = choice.kind,
        fileName = title,
        sizeBytes = choice.size,
        licenseUrl = license,
        sourcePageUrl = page,
        alternatives = alternatives
    )

    /**
     * The first videoinfo entry is preferred. If there is none, the first imageinfo entry is used.
     */
    private fun infoOf(page: Map<String, Any?>): Map<String, Any?>? =
        jsonObj(jsonArr(page["videoinfo"])?.firstOrNull())
            ?: jsonObj(jsonArr(page["imageinfo"])?.firstOrNull())

    /**
     * Oynatıcıya verilebilecek dosyalar, öncelik sırasıyla.
     *
     * Önce orijinal ve 1080p’ye kadar derivative’ler (yüksekten düşüğe),
     * sonra yüksekliği bilinmeyen derivative’ler; 1080p’yi aşanlar en sonda,
     * düşükten yükseğe. AV1 derivative’leri ayıklanır.
     */
    internal fun choicesOf(info: Map<String, Any?>): List<Choice> {
        // Choices at or below MAX_HEIGHT go to out, in insertion order. Taller ones go to
        // oversized. seen drops repeated URLs, so an earlier entry, such as the original, wins
        // over a later duplicate.
        val out = mutableListOf<Choice>()
        val oversized = mutableListOf<Choice>()
        val seen = HashSet<String>()
        fun add(c: Choice) {
            if (!seen.add(c.url)) return
            if (c.height > MAX_HEIGHT) oversized.add(c) else out.add(c)
        }

        val originalUrl = cleanFileUrl(jsonFirstString(info["url"]))
        val originalKind = kindOf(jsonFirstString(info["mime"]))
        // A missing height becomes 0. The original is added first, so it leads the list whatever
        // its height, unless it is taller than 1080.
        val originalHeight = (info["height"] as? Number)?.toInt() ?: 0
        if (originalUrl != null && originalKind != null) {
            add(Choice(originalUrl, originalKind, originalHeight, (info["size"] as? Number)?.toLong(), derived = false))
        }
        // The size is known only for the original. Derivatives get a null size, and a height of 0
        // when the height is absent.
        val derivatives = jsonArr(info["derivatives"]).orEmpty().mapNotNull { d ->
            val m = jsonObj(d) ?: return@mapNotNull null
            val url = cleanFileUrl(jsonFirstString(m["src"])) ?: return@mapNotNull null
            val kind = StreamValidator.kindFromUrl(url)
                .takeIf { it == StreamKind.WEBM || it == StreamKind.MP4 } ?: return@mapNotNull null
            val codec = jsonFirstString(m["type"])?.lowercase().orEmpty() // örn. video/webm; codecs="av01..."
            // Any derivative whose type string mentions av01 or av1 is dropped.
            if (codec.contains("av01") || codec.contains("av1")) return@mapNotNull null // ayıklama
            Choice(url, kind, (m["height"] as? Number)?.toInt() ?: 0, null, derived = true)
        }
        // Example: an original at 720, plus derivatives at 480, 1080, unknown and 2160. These rank
        // as original 720, 1080, 480, unknown, then 2160. Oversized entries come last in ascending
        // order, so the smallest is tried first.
        derivatives.filter { it.height in 1..MAX_HEIGHT }
            .sortedByDescending { it.height }
            .forEach(::add)
        derivatives.filter { it.height <= 0 }.forEach(::add)
        derivatives.filter { it.height > MAX_HEIGHT }.forEach(::add)
        return out + oversized.sortedBy { it.height }
    }

    /**
     * A height of 0 means the height is unknown. The size is null for derivatives.
     */
    class Choice(
        val url: String,
        val kind: StreamKind,
        val height: Int,
        val size: Long?,
        /** true: Commons’un ürettiği derivative — orijinal değil. */
        val derived: Boolean
    )

    // ── URL’ler ─────────────────────────────────────────────────────────────

    internal fun searchUrl(terms: List<String>, limit: Int, offset: Int): String {
        val q = enc("filetype:video " + terms.joinToString(" "))
        return "$API?action=query&format=json&formatversion=2&generator=search" +
            "&gsrnamespace=6&gsrsearch=$q&gsrlimit=$limit&gsroffset=$offset" + VIDEOINFO_PARAMS
    }

    /**
     * The page id has already matched ID_REGEX in resolve, so it is inserted without encoding.
     */
    internal fun pageUrl(pageId: String) =
        "$API?action=query&format=json&formatversion=2&pageids=$pageId$VIDEOINFO_PARAMS"

    /**
     * URLEncoder turns spaces into '+', which is replaced by %20. A literal '+' in the title is
     * already %2B, so it is not affected. redirects=1 lets a renamed file title still resolve.
     */
    internal fun titleUrl(fileTitle: String) =
        "$API?action=query&format=json&formatversion=2&redirects=1&titles=" +
            enc(fileTitle).replace("+", "%20") + VIDEOINFO_PARAMS

    /**
     * Each extmetadata entry is an object, and its text sits under "value".
     */
    private fun metaValue(em: Map<String, Any?>?, key: String) =
        jsonFirstString(jsonObj(em?.get(key))?.get("value"))

    /** Açık LicenseUrl; yoksa kısa ad; o da tanınmıyorsa null (kapı red’den yana döner). */
    internal fun licenseUrlOf(em: Map<String, Any?>?): String? =
        metaValue(em, "LicenseUrl") ?: metaValue(em, "LicenseShortName")?.trim()?.lowercase()?.let { name ->
            when {
                // A name given without a URL is mapped only for "cc0", "cc0 ..." and "public
                // domain", which get CC0 and Public Domain Mark URLs. Any other name gives null,
                // and the policy check then rejects the record.
                name == "cc0" || name.startsWith("cc0 ") -> "https://creativecommons.org/publicdomain/zero/1.0/"
                name == "public domain" -> "https://creativecommons.org/publicdomain/mark/1.0/"
                else -> null
            }
        }

    /**
     * Parameters after ';' are ignored, so "video/webm; codecs=vp9" gives WEBM.
     */
    private fun kindOf(mime: String?): StreamKind? =
        when (mime?.substringBefore(';')?.trim()?.lowercase()) {
            "video/webm" -> StreamKind.WEBM
            "video/mp4" -> StreamKind.MP4
            else -> null
        }

    private fun cleanFileUrl(raw: String?): String? {
        // The query string is cut off first, so only an https URL on upload.wikimedia.org that
        // UrlSafety rates Safe is returned. Anything else, including null input, gives null.
        val clean = raw?.substringBefore('?')?.trim().orEmpty()
        if (!clean.startsWith("https://$FILE_HOST/")) return null
        return clean.takeIf { UrlSafety.check(it) == UrlSafety.Verdict.Safe }
    }

    /** Atıf için Commons açıklama sayfası; güvenilmeyen URL’ye yapışmadan yeniden inşa. */
    private fun commonsPageUrl(descriptionUrl: String?, title: String?): String =
        if (descriptionUrl?.startsWith("https://$API_HOST/") == true) descriptionUrl
        else "https://$API_HOST/wiki/" +
            enc(title.orEmpty().replace(' ', '_')).replace("+", "%20")

    // ── HTTP + JSON ─────────────────────────────────────────────────────────

    private fun getJson(url: String, stage: String): ProviderResult<Any?> {
        // A retry count of 1 and retryDelayMs are passed on, and reads are capped at
        // MAX_JSON_BYTES.
        val response = try {
            ProviderHttp.get(
                fetcher, url, headers = mapOf("Accept" to "application/json"),
                maxBytes = MAX_JSON_BYTES, retries = 1, delayMs = retryDelayMs
            )
        } catch (e: SSLException) {
            val d = TlsDiagnosis.diagnose(e)
            return ProviderResult.Failure(ProviderResult.Reason.TLS, "[$stage] ${d.tr} [${d.technical}]")
        } catch (e: IOException) {
            return ProviderResult.Failure(ProviderResult.Reason.NETWORK, ProviderHttp.networkMessage(stage, API_HOST, e))
        }
        if (response.code !in 200..299) {
            return ProviderResult.Failure(ProviderResult.Reason.HTTP_ERROR, ProviderHttp.httpMessage(stage, API_HOST, response.code))
        }
        // A response cut at the byte limit is rejected before parsing, rather than parsed as
        // partial JSON.
        if (response.truncated) {
            return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[$stage] Yanıt boyut sınırını aştı.")
        }
        return try {
            ProviderResult.Ok(MiniJson.parse(response.bodyText))
        } catch (e: MiniJson.JsonException) {
            ProviderResult.Failure(ProviderResult.Reason.PARSE, "[$stage] Yanıt JSON olarak çözümlenemedi.")
        }
    }

    companion object {
        const val PROVIDER_ID = "wc"
        const val TITLE_PREFIX = "title:"
        private const val API = "https://commons.wikimedia.org/w/api.php"
        private const val API_HOST = "commons.wikimedia.org"
        private const val FILE_HOST = "upload.wikimedia.org"
        private const val MAX_HEIGHT = 1080
        private const val MAX_ALTERNATIVES = 3
        private const val MAX_TITLE = 160
        private const val MAX_DESCRIPTION = 500
        /**
         * 2 MiB, that is 2,097,152 bytes.
         */
        private const val MAX_JSON_BYTES = 2 * 1024 * 1024
        private const val MAX_FILE_TITLE = 255
        /**
         * The anchors and the 1–12 length make sure only plain decimal ids reach pageUrl
         * unencoded.
         */
        private val ID_REGEX = Regex("^[0-9]{1,12}$")

        /** videoinfo + istenen extmetadata alanları. */
        private val VIDEOINFO_PARAMS =
            "&prop=videoinfo&viprop=" + enc("url|mime|size|mediatype|derivatives|extmetadata") +
            "&viextmetadatafilter=" + enc(
                "LicenseShortName|LicenseUrl|ObjectName|ImageDescription|Restrictions|DateTimeOriginal"
            )

        /** Kabul edilen dosya başlığı: “File:” önekli, boş olmayan, denetim ve özel karakter içermeyen. */
        internal fun isValidFileTitle(t: String): Boolean =
            t.startsWith("File:") &&
            t.length in 6..MAX_FILE_TITLE &&
            t.substring(5).isNotBlank() &&
            t.none { it.isISOControl() || it in "|#<>[]{}%" }

        /**
         * This is form encoding. Callers that build path or title values swap '+' for %20
         * afterwards.
         */
        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }
}
