/*
 * Searches archive.org for licensed video items and turns one item into playable download URLs.
 * [search] cleans the query into plain words, asks the advanced-search endpoint, keeps the docs
 * whose licence passes the policy and counts the rest. [resolve] reads an item's metadata, checks
 * its licence again and ranks its video files. Both go through [getJson], which maps TLS, network,
 * HTTP, size and parse problems onto ProviderResult.Failure reasons, so neither method throws for
 * those.
 */
package com.eltedor.silatvpro.provider

import java.io.IOException
import java.net.URLEncoder
import javax.net.ssl.SSLException

/**
 * Internet Archive (archive.org) video items.
 *
 * Search: `GET https://archive.org/advancedsearch.php?q=(terms) AND mediatype:(movies)&fl[]=identifier
 * &fl[]=title&fl[]=description&fl[]=year&fl[]=creator&fl[]=licenseurl&rows=N&page=P&output=json`
 * → `{"response":{"numFound":n,"docs":[{identifier,title,description,year,creator,licenseurl}]}}`.
 * Resolve: `GET https://archive.org/metadata/{id}` → `{"metadata":{identifier,title,mediatype,
 * licenseurl},"files":[{name,format,size}]}`; files are served from
 * `https://archive.org/download/{id}/{name}`.
 *
 * Only items whose `licenseurl` passes [LicensePolicy] are listed or played; an item without a
 * licence is refused (fail-closed).
 */
class InternetArchiveProvider(
    private val fetcher: HttpFetcher = HttpUrlConnectionFetcher(),
    private val licensePolicy: LicensePolicy = LicensePolicy(),
    private val retryDelayMs: Long = 400L,
) : SourceProvider {

    override val id = PROVIDER_ID
    override val displayName = "Internet Archive"
    override val capabilities = ProviderCapabilities(
        search = true,
        streamKinds = setOf(StreamKind.MP4, StreamKind.WEBM, StreamKind.MKV),
        licenseSource = "archive.org metadata → licenseurl (yalnız kamu malı/CC0, CC BY, CC BY-SA)",
    )

    override fun search(query: SourceQuery): ProviderResult<SearchPage> {
        val terms = sanitizeTerms(query.text)
        // Input with no letters or digits, such as "!!!", leaves no terms and is refused before
        // any request.
        if (terms.isEmpty()) {
            return ProviderResult.Failure(ProviderResult.Reason.INVALID_INPUT, "Arama metni boş ya da geçersiz.")
        }
        // "Night of the Living-Dead (1968)!" gives the terms Night, of, the, Living-Dead and 1968,
        // and the query (Night of the Living-Dead 1968) AND mediatype:(movies).
        val q = "(" + terms.joinToString(" ") + ") AND mediatype:(movies)"
        // %5B%5D is the encoded "[]", so each field becomes one fl[] parameter.
        val fields = listOf("identifier", "title", "description", "year", "creator", "licenseurl")
            .joinToString("") { "&fl%5B%5D=$it" }
        val url = "$BASE/advancedsearch.php?q=${enc(q)}$fields&rows=${query.safeLimit}&page=${query.safePage}&output=json"
        val root = when (val r = getJson(url, "arama")) {
            is ProviderResult.Failure -> return r
            is ProviderResult.Ok -> jsonObj(r.value)
                ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[arama] Yanıt nesne değil.")
        }
        val response = jsonObj(root["response"])
            ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[arama] Yanıtta 'response' yok.")
        val docs = jsonArr(response["docs"])
            ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[arama] Yanıtta 'docs' yok.")
        var excluded = 0
        val items = ArrayList<SourceItem>()
        for (raw in docs) {
            val d = jsonObj(raw) ?: continue
            // Docs without a well-formed identifier are skipped without being counted as excluded;
            // only licence refusals raise that count. The check also lets the id go into the
            // thumbnail and details paths unescaped.
            val ident = jsonFirstString(d["identifier"])?.takeIf { isValidId(it) } ?: continue
            val license = jsonFirstString(d["licenseurl"])
            if (!licensePolicy.isAllowed(license)) { excluded++; continue }
            // The !! on the licence relies on the policy having just refused a missing licence, as
            // the class contract states.
            items += SourceItem(
                providerId = id,
                id = ident,
                title = cleanText(jsonFirstString(d["title"]), MAX_TITLE) ?: ident,
                description = cleanText(jsonFirstString(d["description"]), MAX_DESCRIPTION),
                year = yearOf(d["year"]),
                creator = cleanText(jsonFirstString(d["creator"]), MAX_CREATOR),
                thumbnailUrl = "$BASE/services/img/$ident",
                detailsUrl = detailsUrl(ident),
                licenseUrl = license!!,
            )
        }
        // numFound counts all server matches, including other pages and excluded docs; when it is
        // absent or not a number, this page's doc count is used.
        val total = (response["numFound"] as? Number)?.toInt() ?: docs.size
        return ProviderResult.Ok(
            SearchPage(items, total, excluded, "archive.org/advancedsearch (mediatype:movies; lisans: CC BY/BY-SA/CC0/kamu malı)"),
        )
    }

    override fun resolve(itemId: String): ProviderResult<ResolvedStream> {
        if (!isValidId(itemId)) {
            return ProviderResult.Failure(ProviderResult.Reason.INVALID_INPUT, "Geçersiz kayıt kimliği.")
        }
        // The id was already checked against the identifier pattern, so it can sit in the path
        // unescaped.
        val root = when (val r = getJson("$BASE/metadata/$itemId", "dosya")) {
            is ProviderResult.Failure -> return r
            is ProviderResult.Ok -> jsonObj(r.value)
                ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[dosya] Yanıt nesne değil.")
        }
        // An unknown identifier answers with an empty object.
        val meta = jsonObj(root["metadata"])
            ?: return ProviderResult.Failure(ProviderResult.Reason.NOT_FOUND, "[dosya] Kayıt bulunamadı.")
        val license = jsonFirstString(meta["licenseurl"])
        val tag = " [kayıt: $itemId • lisans: ${license ?: "yok"}]"
        // The licence is checked again here because resolve accepts any id, not only ones that
        // came out of a filtered search.
        if (!licensePolicy.isAllowed(license)) {
            return ProviderResult.Failure(
                ProviderResult.Reason.NOT_PERMITTED,
                "Eksik koşul: bu kaydın lisansı doğrulanamadı ya da uygulamanın izin verdiği türlerden değil. " +
                    "Yalnızca kamu malı/CC0, CC BY ve CC BY-SA işaretli kayıtlar oynatılır.$tag",
            )
        }
        // A file is kept only if its name is non-blank, contains no "..", and its path-derived
        // kind is MP4, WebM or MKV; the size may arrive as a number or as text. The sort is
        // stable, so MP4 files come first, then WebM, then MKV, each group in server order.
        val files = jsonArr(root["files"]).orEmpty().mapNotNull { raw ->
            val f = jsonObj(raw) ?: return@mapNotNull null
            val name = jsonFirstString(f["name"])?.takeIf { it.isNotBlank() && !it.contains("..") }
                ?: return@mapNotNull null
            val kind = StreamValidator.kindFromPath(name)
                ?.takeIf { it == StreamKind.MP4 || it == StreamKind.WEBM || it == StreamKind.MKV }
                ?: return@mapNotNull null
            val size = (f["size"] as? Number)?.toLong() ?: jsonFirstString(f["size"])?.toLongOrNull()
            Triple(name, kind, size)
        }.sortedBy { KIND_ORDER.indexOf(it.second) }
        val page = detailsUrl(itemId)
        // Each path segment is form-encoded and then '+' is turned into %20, because form encoding
        // writes spaces as '+' while a literal plus becomes %2B. For example, "clips/my film.mp4"
        // becomes download/{id}/clips/my%20film.mp4. The '/' separators stay unescaped so
        // subfolders survive, and URLs failing UrlSafety are dropped after being built.
        val streams = files.map { (name, kind, size) ->
            ResolvedStream(
                url = "$BASE/download/$itemId/" + name.split('/').joinToString("/") { enc(it).replace("+", "%20") },
                kind = kind,
                fileName = name.substringAfterLast('/'),
                sizeBytes = size,
                licenseUrl = license!!,
                sourcePageUrl = page,
            )
        }.filter { UrlSafety.isSafe(it.url) }
        val primary = streams.firstOrNull()
            ?: return ProviderResult.Failure(
                ProviderResult.Reason.NO_PLAYABLE_FILE, "[dosya] Bu kayıtta oynatılabilir video dosyası yok.$tag",
            )
        // The first ranked stream plays and up to three following ones become alternatives: five
        // playable files give one primary and three alternatives, and the fifth is left out.
        return ProviderResult.Ok(primary.copy(alternatives = streams.drop(1).take(MAX_ALTERNATIVES)))
    }

    /**
     * Response bodies are capped at MAX_JSON_BYTES. SSLException is caught before the broader
     * IOException it extends, so a TLS failure gets its own diagnosis and reason.
     */
    private fun getJson(url: String, stage: String): ProviderResult<Any?> {
        val res = try {
            ProviderHttp.get(fetcher, url, mapOf("Accept" to "application/json"), MAX_JSON_BYTES, 1, retryDelayMs)
        } catch (e: SSLException) {
            val d = TlsDiagnosis.diagnose(e)
            return ProviderResult.Failure(ProviderResult.Reason.TLS, "[$stage] ${d.tr} [${d.technical}]")
        } catch (e: IOException) {
            return ProviderResult.Failure(ProviderResult.Reason.NETWORK, ProviderHttp.networkMessage(stage, HOST, e))
        }
        // 404 is tested before the general range, so a missing item reads as NOT_FOUND rather than
        // as an HTTP error.
        if (res.code == 404) {
            return ProviderResult.Failure(ProviderResult.Reason.NOT_FOUND, "[$stage] Kayıt bulunamadı (HTTP 404).")
        }
        if (res.code !in 200..299) {
            return ProviderResult.Failure(ProviderResult.Reason.HTTP_ERROR, ProviderHttp.httpMessage(stage, HOST, res.code))
        }
        // A body cut off at the size cap is refused rather than parsed, since it would be partial
        // JSON.
        if (res.truncated) {
            return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[$stage] Yanıt boyut sınırını aştı.")
        }
        return try {
            ProviderResult.Ok(MiniJson.parse(res.bodyText))
        } catch (e: MiniJson.JsonException) {
            ProviderResult.Failure(ProviderResult.Reason.PARSE, "[$stage] Yanıt JSON olarak çözümlenemedi.")
        }
    }

    /**
     * Takes a number, or the first four characters of text, so "1968-05-01" gives 1968; values
     * outside 1800..2100 become null.
     */
    private fun yearOf(v: Any?): Int? =
        ((v as? Number)?.toInt() ?: jsonFirstString(v)?.take(4)?.toIntOrNull())?.takeIf { it in 1800..2100 }

    companion object {
        const val PROVIDER_ID = "ia"
        private const val HOST = "archive.org"
        private const val BASE = "https://$HOST"
        private const val MAX_TITLE = 160
        private const val MAX_DESCRIPTION = 500
        private const val MAX_CREATOR = 120
        private const val MAX_ALTERNATIVES = 3
        private const val MAX_JSON_BYTES = 2 * 1024 * 1024
        private const val MAX_TERMS = 8
        private const val MAX_TERM_LENGTH = 40
        private val KIND_ORDER = listOf(StreamKind.MP4, StreamKind.WEBM, StreamKind.MKV)
        /**
         * The first character must be a letter or digit, so a leading '.', '_' or '-' is refused.
         */
        private val ID_REGEX = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,99}$")

        fun detailsUrl(itemId: String) = "$BASE/details/$itemId"

        /** An archive.org identifier: letters, digits, '.', '_' and '-', at most 100 characters. */
        fun isValidId(id: String): Boolean = ID_REGEX.matches(id)

        /**
         * The query as plain words: everything but letters, digits, '-' and '\'' separates words,
         * so no search-syntax character reaches a provider. At most 8 words of 40 characters.
         */
        fun sanitizeTerms(text: String): List<String> =
            text.split(Regex("[^\\p{L}\\p{N}'-]+"))
                .map { it.trim('-', '\'').take(MAX_TERM_LENGTH) }
                .filter { it.isNotEmpty() }
                .take(MAX_TERMS)

        /** Tags removed, common entities decoded, whitespace collapsed, cut to [max]; blank gives null. */
        fun cleanText(raw: String?, max: Int): String? {
            if (raw == null) return null
            // Tags become spaces, so the words on either side stay apart: "<p>Tom &amp;
            // Jerry</p><p>1940</p>" gives "Tom & Jerry 1940". &amp; is decoded last, so "&amp;lt;"
            // ends as the text "&lt;" and is not decoded twice.
            val text = raw.replace(Regex("<[^>]*>"), " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                .map { if (it.isISOControl()) ' ' else it }.joinToString("")
                .replace(Regex("\\s+"), " ").trim()
            if (text.isEmpty()) return null
            // Over-long text keeps max-1 characters plus an ellipsis, so a 200-character title
            // with max 160 ends at 160 characters, or fewer if trailing spaces are trimmed. maxOf
            // keeps at least one character before the ellipsis.
            return if (text.length <= max) text else text.take(maxOf(1, max - 1)).trimEnd() + "…"
        }

        /**
         * Form encoding turns spaces into '+', which query strings accept; resolve rewrites them
         * for use in paths.
         */
        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }
}
