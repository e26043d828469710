/*
 * Searches one PeerTube host for videos and series, expands series into episodes, and resolves
 * single videos to playable streams, keeping only items whose uploader-declared licence id maps to
 * an allowed licence URL. Every request goes through getJson, which turns transport, status, size
 * and JSON problems into Failure reasons. search runs a licence-filtered video search and retries
 * once without the filter when nothing comes back, then converts each video through videoToItem.
 * On page 1, while time remains, it adds series built from playlist search via playlistEpisodes.
 * details expands "pl:" series items, and resolve applies privacy, state, live, blacklist and
 * licence gates before ordering candidates with pickStreams.
 */
package com.eltedor.silatvpro.provider

import java.io.IOException
import java.net.URLEncoder
import javax.net.ssl.SSLException

/**
 * PeerTube örneği üzerinden içerik sağlayıcısı (ince katman).
 *
 * ---- Yasallık ----
 * Her video, yükleyenin beyan ettiği `licence` alanını (sayısal kimlik) taşır. Aramada önce
 * `licenceOneOf` süzgeci gönderilir; sonuç yoksa süzgeçsiz yeniden aranır. Her durumda izinli
 * lisanslar istemcide yeniden elenir — FAIL-CLOSED: `licence.id` YOKSA (null) → URL üretilemez →
 * [LicensePolicy] UNKNOWN → reddedilir.
 *
 * ---- Örnek ----
 * Varsayılan host `framatube.org`; yalnızca yapılandırılan tek örnek sorgulanır. Host, [UrlSafety]
 * ve biçim denetiminden geçer.
 *
 * ---- API ----
 * `GET https://{host}/api/v1/search/videos?search=Q&licenceOneOf=1&licenceOneOf=2&licenceOneOf=7&licenceOneOf=8&count=N&start=M`
 * `GET https://{host}/api/v1/video-playlists/{uuid}/videos` → dizi bölümleri.
 * `GET https://{host}/api/v1/videos/{uuid}` → `files[]` (progresif MP4/WebM) + `streamingPlaylists[]` (HLS).
 */
public class PeerTubeProvider(
    private val fetcher: HttpFetcher = HttpUrlConnectionFetcher(),
    public val host: String = "framatube.org",
    private val licensePolicy: LicensePolicy = LicensePolicy(),
    /** Aramanın başından itibaren dizi (oynatma listesi) turuna ayrılan süre sınırı (ms). */
    private val playlistBudgetMs: Long = 8_000,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val retryDelayMs: Long = 400,
) : SourceProvider {

    // Runs before id, displayName and base are initialised, so a host that fails either check
    // throws IllegalArgumentException before any URL is built from it.
    init {
        require(UrlSafety.checkHost("https://$host/") == UrlSafety.Verdict.Safe) { "Güvenli olmayan PeerTube adresi." }
        // HOST_REGEX needs lowercase labels and at least one dot, with no scheme, port or path, so
        // "localhost", "Example.org" or "example.org:8080" are rejected.
        require(HOST_REGEX.matches(host)) { "Geçersiz PeerTube ana makine adı." }
    }

    // The id is the same for every host, so details can tell items apart only by this value, not
    // by which instance produced them.
    override val id: String = PROVIDER_ID
    override val displayName: String = "PeerTube ($host)"
    override val capabilities: ProviderCapabilities = ProviderCapabilities(
        search = true,
        details = true,
        episodes = true,
        streamKinds = setOf(StreamKind.MP4, StreamKind.WEBM, StreamKind.HLS),
        licenseSource = "PeerTube API → video.licence.id (yükleyen beyanı; 1=CC BY, 2=CC BY-SA, 7=CC0, 8=PDM)",
    )

    // There is no trailing slash here, and every path appended later begins with "/".
    private val base = "https://$host"

    // ---- search ----------------------------------------------------------------------

    override fun search(query: SourceQuery): ProviderResult<SearchPage> {
        // If sanitizing leaves no terms, the search fails as invalid input and no request is made.
        val terms = InternetArchiveProvider.sanitizeTerms(query.text)
        if (terms.isEmpty()) {
            return ProviderResult.Failure(
                ProviderResult.Reason.INVALID_INPUT,
                "Arama metni boş ya da geçersiz.",
            )
        }
        val text = terms.joinToString(" ")
        // The playlist budget is measured from this reading, so time spent on both video-search
        // rounds counts against it. With the 8000 ms default, two rounds that take 6 s leave 2 s
        // for playlists.
        val started = clock()

        // Önce lisans süzgeçli tur; hiç sonuç yoksa süzgeçsiz yeniden arama (izinsizler istemcide elenir).
        var usedServerFilter = true
        val searchBody = when (val first = searchVideos(text, query, serverLicenseFilter = true)) {
            is ProviderResult.Failure -> return first
            is ProviderResult.Ok -> {
                val totalSeen = first.value["total"] as? Number
                val dataSeen = jsonArr(first.value["data"])
                // Retries only when total is zero or missing and data is missing or empty. total=0
                // with data=[] retries; total=12 with data=[], as on a page past the end, keeps
                // the filtered answer.
                if ((totalSeen?.toInt() ?: 0) == 0 && dataSeen.isNullOrEmpty()) {
                    usedServerFilter = false
                    when (val retry = searchVideos(text, query, serverLicenseFilter = false)) {
                        is ProviderResult.Failure -> return retry
                        is ProviderResult.Ok -> retry.value
                    }
                } else {
                    first.value
                }
            }
        }
        // data is re-read from whichever body was chosen, either the filtered first round or the
        // unfiltered retry.
        val data = jsonArr(searchBody["data"])
            ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[arama] Yanıtta 'data' yok.")
        // If total is not a number, the count of returned entries is used. After an unfiltered
        // retry, this server count still includes videos that are dropped on the client.
        val total = (searchBody["total"] as? Number)?.toInt() ?: data.size

        val items = ArrayList<SourceItem>()
        var excluded = 0
        for (raw in data) {
            // Entries that are not objects are dropped without adding to the excluded count.
            val v = jsonObj(raw) ?: continue
            // Only a licence rejection in videoToItem sets countAsExcluded, so live, nsfw,
            // blacklisted or malformed videos are dropped without being counted.
            when (val parsed = videoToItem(v)) {
                is Parsed.Item -> items.add(parsed.item)
                is Parsed.Skip -> if (parsed.countAsExcluded) excluded++
            }
        }

        // Diziler: yalnız 1. sayfada ve süre bütçesi içinde, herkese açık ve düzenli oynatma
        // listelerinden en çok MAX_PLAYLISTS_PER_SEARCH tanesi denenir; izinli bölümü olanlar
        // SERIES kaydı olarak eklenir.
        if (query.safePage == 1 && clock() - started <= playlistBudgetMs) {
            // A failed playlist search becomes null here, so series are simply left out and the
            // video results are still returned.
            val listsBody = getJson(playlistSearchUrl(text), "dizi-arama") as? ProviderResult.Ok<*>
            // Only playlists that pass the uuid, privacy and type checks count as attempted. At
            // most 3 of the 6 requested playlists get an episode fetch.
            var attempted = 0
            for (raw in jsonArr(jsonObj(listsBody?.value)?.get("data")).orEmpty()) {
                // The budget is checked again before each playlist because each one costs another
                // request.
                if (attempted >= MAX_PLAYLISTS_PER_SEARCH || clock() - started > playlistBudgetMs) break
                val p = jsonObj(raw) ?: continue
                val uuid = jsonFirstString(p["uuid"]) ?: continue
                if (!isValidId(uuid)) continue
                // A missing privacy or type id defaults to public or regular, so only an explicit
                // other id excludes the playlist. resolve is stricter and needs privacy to be
                // present.
                if (((jsonObj(p["privacy"])?.get("id") as? Number)?.toInt() ?: PRIVACY_PUBLIC) != PRIVACY_PUBLIC) continue
                if (((jsonObj(p["type"])?.get("id") as? Number)?.toInt() ?: PLAYLIST_TYPE_REGULAR) != PLAYLIST_TYPE_REGULAR) continue
                // The counter goes up before the fetch, so playlists whose fetch fails or has no
                // allowed episode still use up an attempt.
                attempted++
                val firstEpisode = (playlistEpisodes(uuid) as? ProviderResult.Ok<SourceDetails>)
                    ?.value?.episodes?.firstOrNull() ?: continue
                // The series entry takes its year and licence URL from the first allowed episode.
                // The "pl:" prefix on its id lets details and resolve recognise it.
                items.add(
                    SourceItem(
                        providerId = id,
                        id = PLAYLIST_PREFIX + uuid,
                        title = jsonFirstString(p["displayName"]) ?: uuid,
                        description = InternetArchiveProvider.cleanText(
                            jsonFirstString(p["description"]),
                            MAX_DESCRIPTION,
                        ),
                        year = firstEpisode.year,
                        creator = jsonFirstString(jsonObj(p["ownerAccount"])?.get("displayName")),
                        thumbnailUrl = absoluteUrl(jsonFirstString(p["thumbnailPath"])),
                        detailsUrl = "$base/w/p/${jsonFirstString(p["shortUUID"]) ?: uuid}",
                        licenseUrl = firstEpisode.licenseUrl,
                        kind = ItemKind.SERIES,
                    ),
                )
            }
        }
        // Counted after the loop, so the note reports only series that were actually added.
        val seriesCount = items.count { it.kind == ItemKind.SERIES }

        return ProviderResult.Ok(
            SearchPage(
                items = items,
                totalFound = total,
                excludedCount = excluded,
                note = "$host/api/v1/search/videos" +
                    (if (usedServerFilter) " (süzgeç: CC BY/BY-SA/CC0/PDM)" else
                        " (lisans süzgeci olmadan yeniden arandı; izinsizler istemcide elendi)") +
                    (if (seriesCount > 0) " • dizi: $seriesCount" else ""),
            ),
        )
    }

    /**
     * Tek bir video-arama turu. [serverLicenseFilter] `true` iken `licenceOneOf` süzgeci
     * gönderilir; `false` iken yalnızca o atlanır. Başarılı yanıt, `data` dizisi denetlenmiş
     * nesne olarak döner; kusurlar [ProviderResult.Failure]'dır.
     */
    private fun searchVideos(
        text: String,
        query: SourceQuery,
        serverLicenseFilter: Boolean,
    ): ProviderResult<Map<String, Any?>> {
        // Uses the query's safe page and limit, so paging applies to the video search only.
        val body = getJson(
            videoSearchUrl(text, query.safeLimit, query.safePage, serverLicenseFilter), "arama",
        )
        if (body is ProviderResult.Failure) return body
        // Reaching this line means getJson returned Ok, because Failure was returned just above.
        val obj = jsonObj((body as ProviderResult.Ok).value)
            ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[arama] Yanıt nesne değil.")
        // Only checks that data is an array. Its elements are checked later, one by one, by the
        // caller.
        if (jsonArr(obj["data"]) == null) {
            return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[arama] Yanıtta 'data' yok.")
        }
        return ProviderResult.Ok(obj)
    }

    // The start offset is (page − 1) × rows, so rows=20 on page 3 gives start=40. NSFW, live and
    // remote results are always excluded through the query.
    internal fun videoSearchUrl(
        text: String,
        rows: Int,
        page: Int,
        serverLicenseFilter: Boolean = true,
    ): String {
        val sb = StringBuilder("$base/api/v1/search/videos?search=").append(enc(text))
        // One repeated licenceOneOf parameter is added per allowed id, giving four in all.
        if (serverLicenseFilter) for (lid in SEARCH_LICENCE_IDS) sb.append("&licenceOneOf=").append(lid)
        return sb.append("&nsfw=false&isLive=false&searchTarget=local").append("&count=").append(rows)
            .append("&start=").append((page - 1) * rows).toString()
    }

    // Playlist search has no paging and asks for at most MAX_PLAYLISTS_LIST entries from the local
    // instance.
    internal fun playlistSearchUrl(text: String): String =
        "$base/api/v1/search/video-playlists?search=${enc(text)}&searchTarget=local&count=$MAX_PLAYLISTS_LIST"

    // ---- dizi (oynatma listesi → bölümler) -------------------------------------------

    override fun details(item: SourceItem): ProviderResult<SourceDetails> {
        // Items from another provider are rejected before any kind check.
        if (item.providerId != id) return ProviderResult.Failure(
            ProviderResult.Reason.INVALID_INPUT, "Kayıt bu sağlayıcıya ait değil.",
        )
        // Both the SERIES kind and the prefix are required. Any other item falls through to an
        // empty episode list with no network call.
        if (item.kind == ItemKind.SERIES && item.id.startsWith(PLAYLIST_PREFIX)) {
            val uuid = item.id.removePrefix(PLAYLIST_PREFIX)
            // The uuid is validated after the prefix is stripped, because ":" cannot pass
            // isValidId.
            if (!isValidId(uuid)) return ProviderResult.Failure(
                ProviderResult.Reason.INVALID_INPUT, "Geçersiz dizi kimliği.",
            )
            // An empty episode list becomes NOT_PERMITTED and shows the excluded count. On
            // success, the placeholder item from playlistEpisodes is replaced by the caller's
            // item.
            return when (val episodes = playlistEpisodes(uuid)) {
                is ProviderResult.Failure -> episodes
                is ProviderResult.Ok -> if (episodes.value.episodes.isEmpty()) ProviderResult.Failure(
                    ProviderResult.Reason.NOT_PERMITTED,
                    "[dizi] Bu listede kullanım izni doğrulanan bölüm yok " +
                            "(elenen: ${episodes.value.excludedCount}).",
                ) else ProviderResult.Ok(episodes.value.copy(item = item))
            }
        }
        return ProviderResult.Ok(SourceDetails(item = item, episodes = emptyList()))
    }

    /** Oynatma listesini bölümlere çevirir. Her bölüm [videoToItem] süzgecinden geçer; sezon
     * başlıkta yoksa 1, bölüm numarası başlıkta yoksa listedeki konumdur. Videosu olmayan ya da
     * süzgeçte elenen girdiler `excludedCount`'a sayılır. */
    private fun playlistEpisodes(uuid: String): ProviderResult<SourceDetails> {
        // Always reads from offset 0 and fetches at most MAX_EPISODES (100) entries, so longer
        // playlists are cut off.
        val body = getJson(
            "$base/api/v1/video-playlists/${enc(uuid)}/videos?start=0&count=$MAX_EPISODES",
            "dizi",
        )
        if (body is ProviderResult.Failure) return body
        val obj = jsonObj((body as ProviderResult.Ok).value)
            ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[dizi] Yanıt nesne değil.")
        val data = jsonArr(obj["data"])
            ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[dizi] Yanıtta 'data' yok.")

        val episodes = ArrayList<SourceItem>()
        var excluded = 0
        // The index supplies a 1-based fallback position for entries without one.
        for ((index, raw) in data.withIndex()) {
            val entry = jsonObj(raw) ?: continue
            val video = jsonObj(entry["video"])
            // An entry with no video object counts as excluded.
            if (video == null) {
                excluded++
                continue
            }
            // Unlike search, every Skip counts here, including live, nsfw and malformed videos,
            // not just licence rejections.
            when (val parsed = videoToItem(video)) {
                is Parsed.Item -> {
                    // A SxxEyy code in the title takes precedence over the position. "Show S02E05"
                    // at position 7 becomes season 2, episode 5, while "Intro" at index 0 with no
                    // position becomes season 1, episode 1.
                    val position = (entry["position"] as? Number)?.toInt() ?: (index + 1)
                    episodes.add(
                        parsed.item.copy(
                            season = parsed.item.season ?: 1,
                            episode = parsed.item.episode ?: position,
                        ),
                    )
                }
                is Parsed.Skip -> excluded++
            }
        }
        // The licence URL is the first episode's, or an empty string when no episode passed.
        return ProviderResult.Ok(
            SourceDetails(
                item = SourceItem(
                    providerId = id,
                    id = PLAYLIST_PREFIX + uuid,
                    title = uuid,     // details() bu kaydı çağıranın kaydıyla değiştirir
                    detailsUrl = base, licenseUrl = episodes.firstOrNull()?.licenseUrl ?: "",
                ),
                episodes = episodes,
                excludedCount = excluded,
            ),
        )
    }

    // ---- stream ----------------------------------------------------------------------

    override fun resolve(itemId: String): ProviderResult<ResolvedStream> {
        // Series ids carry a prefix that isValidId would reject anyway, but this check gives a
        // clearer message.
        if (itemId.startsWith(PLAYLIST_PREFIX)) return ProviderResult.Failure(
            ProviderResult.Reason.INVALID_INPUT, "Bu kayıt bir dizi; önce bir bölüm seçin.",
        )
        // The id must match ID_REGEX before it is placed in the request path.
        if (!isValidId(itemId)) return ProviderResult.Failure(
            ProviderResult.Reason.INVALID_INPUT, "Geçersiz kayıt kimliği.",
        )
        val body = getJson("$base/api/v1/videos/${enc(itemId)}", "video")
        if (body is ProviderResult.Failure) return body
        val v = jsonObj((body as ProviderResult.Ok).value)
            ?: return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[video] Yanıt nesne değil.")
        // An empty JSON object is treated as a missing record rather than as a parse error.
        if (v.isEmpty()) return ProviderResult.Failure(ProviderResult.Reason.NOT_FOUND, "[video] Kayıt bulunamadı.")

        // Both values may be absent. diag is appended to every rejection below; for id abc123,
        // label "Attribution" and id 1 it reads " [kayıt: abc123 • lisans: Attribution (#1)]".
        val lId = (jsonObj(v["licence"])?.get("id") as? Number)?.toInt()
        val lName = jsonFirstString(jsonObj(v["licence"])?.get("label")) ?: "yok"
        val diag = " [kayıt: $itemId • lisans: $lName${lId?.let { " (#$it)" } ?: ""}]"

        // Önce gizlilik/durum/canlı/engel geçitleri, sonra lisans: gizlilik bilgisi olmayan ya da
        // herkese açık olmayan kayıt reddedilir; durum bilgisi varsa yayımlanmış olmalıdır.
        if ((jsonObj(v["privacy"])?.get("id") as? Number)?.toInt() != PRIVACY_PUBLIC)
            // Privacy must be present and equal to 1 here, which is stricter than videoToItem,
            // where a missing privacy passes.
            return notPermitted("[video] Kayıt herkese açık değil (özel/listelenmemiş/parola korumalı).$diag")
        // The state check rejects only when a state id is present and differs from published.
        if ((jsonObj(v["state"])?.get("id") as? Number)?.toInt()?.let { it != STATE_PUBLISHED } == true)
            return notPermitted("[video] Kayıt henüz yayımlanmamış ya da işlenemedi.$diag")
        if (jsonTruthy(v["isLive"])) return notPermitted("[video] Canlı yayın kayıtları desteklenmiyor.$diag")
        if (jsonTruthy(v["blacklisted"])) return notPermitted("[video] Kayıt yönetici tarafından engellenmiş.$diag")

        // Fail-closed lisans geçidi (yükleyen beyanı tek güvenilir kanıt).
        val negotiated = PeerTubeLicence.toUrl(lId)
        // Any verdict other than ALLOWED stops playback. UNKNOWN gets its own message about
        // missing licence data.
        val decision = licensePolicy.evaluate(negotiated)
        if (decision != LicensePolicy.Verdict.ALLOWED) {
            return notPermitted(
                when (decision) {
                    LicensePolicy.Verdict.UNKNOWN ->
                        "Eksik koşul: bu PeerTube kaydında lisans bilgisi yok, kullanım izni doğrulanamıyor. " +
                                "Yalnızca kamu malı/CC0, CC BY ve CC BY-SA işaretli kayıtlar oynatılır.$diag"
                    else -> "Eksik koşul: bu kaydın lisansı uygulamanın izin verdiği türlerden değil. " +
                            "Yalnızca kamu malı/CC0, CC BY ve CC BY-SA işaretli kayıtlar oynatılır.$diag"
                },
            )
        }

        // İlk aday ana akış olur; sonraki en çok MAX_ALTERNATIVES aday yedek olarak eklenir.
        val title = jsonFirstString(v["name"])
        // The title, or the item id when there is no title, becomes the file name of the HLS
        // candidate.
        val sources = pickStreams(v, title ?: itemId)
        // When pickStreams yields nothing, this is a NO_PLAYABLE_FILE failure rather than a
        // permission failure.
        val primary = sources.firstOrNull()
            ?: return ProviderResult.Failure(
                ProviderResult.Reason.NO_PLAYABLE_FILE,
                "[video] Doğrudan oynatılabilir (MP4, WebM ya da HLS) akış yok; sunucu dosyaları " +
                        "paylaşmıyor olabilir.$diag",
            )
        val page = "$base/videos/watch/$itemId"
        // Primary and alternatives share the licence URL and page. With 6 candidates, the first
        // becomes primary and the next 3 become alternatives, so at most 4 streams are returned.
        return ProviderResult.Ok(
            ResolvedStream(
                url = primary.url, kind = primary.kind, fileName = primary.fileName,
                sizeBytes = primary.size, licenseUrl = negotiated!!,
                sourcePageUrl = page,
                alternatives = sources.drop(1).take(MAX_ALTERNATIVES).map {
                    ResolvedStream(
                        url = it.url,
                        kind = it.kind,
                        fileName = it.fileName,
                        sizeBytes = it.size,
                        licenseUrl = negotiated!!,
                        sourcePageUrl = page,
                    )
                },
            ),
        )
    }

    // One stream candidate; size is null when the server gave none, and always null for HLS.
    private class Pick(val url: String, val kind: StreamKind, val fileName: String, val size: Long?)

    /** Sıra: MP4, sonra WebM; her birinde 1–1080 çözünürlükler büyükten küçüğe, 1080 üstü
     * küçükten büyüğe, çözünürlüksüzler en sonda. Ardından en fazla bir HLS ana listesi. */
    private fun pickStreams(v: Map<String, Any?>, fallbackName: String): List<Pick> {
        val progressive = ArrayList<Pair<Int, Pick>>()
        val webm = ArrayList<Pair<Int, Pick>>()
        /**
         * Shared by the MP4 and WebM buckets, so a URL listed twice is kept only at its first
         * occurrence.
         */
        val seen = HashSet<String>()

        for (raw in jsonArr(v["files"]).orEmpty()) {
            val f = jsonObj(raw) ?: continue
            // Only an explicit false skips the file, so a file with no hasVideo field is kept.
            if (f["hasVideo"] == false) continue              // ses-yalnız parçaları atla
            val url = jsonFirstString(f["fileUrl"]) ?: continue
            if (UrlSafety.check(url) != UrlSafety.Verdict.Safe) continue
            // The container is judged from the URL, and anything other than MP4 or WebM is
            // dropped.
            val kind = StreamValidator.kindFromUrl(url)
            if (kind != StreamKind.MP4 && kind != StreamKind.WEBM) continue
            if (!seen.add(url)) continue
            // A missing resolution becomes 0 and lands in the last group.
            val res = (jsonObj(f["resolution"])?.get("id") as? Number)?.toInt() ?: 0
            val pick = Pick(url, kind, url.substringAfterLast('/'), (f["size"] as? Number)?.toLong())
            if (kind == StreamKind.MP4) progressive.add(res to pick) else webm.add(res to pick)
        }

        val ordered = ArrayList<Pick>()
        /**
         * All MP4 candidates come before any WebM candidate.
         */
        for (list in listOf(progressive, webm)) {
            // MP4 resolutions 360, 2160, 1080, 0 and 1440 end up ordered 1080, 360, 1440, 2160, 0.
            // Any value of 0 or below is treated as having no resolution.
            val inRange = list.filter { it.first in 1..1080 }.sortedByDescending { it.first }
            val above = list.filter { it.first > 1080 }.sortedBy { it.first }
            val noRes = list.filter { it.first <= 0 }
            (inRange + above + noRes).forEach { ordered.add(it.second) }
        }

        // Yalnızca ilk güvenli VOD (type=1) HLS ana listesi, dosyaların arkasına eklenir.
        for (raw in jsonArr(v["streamingPlaylists"]).orEmpty()) {
            val p = jsonObj(raw) ?: continue
            val type = (p["type"] as? Number)?.toInt()
            // A playlist with no type field is still accepted; only an explicit non-VOD type is
            // skipped.
            if (type != null && type != STREAMING_PLAYLIST_VOD) continue
            val url = jsonFirstString(p["playlistUrl"]) ?: continue
            // The loop breaks at the first acceptable URL, so at most one HLS playlist is added,
            // and always after the files.
            if (UrlSafety.check(url) == UrlSafety.Verdict.Safe && StreamValidator.kindFromUrl(url) == StreamKind.HLS) {
                ordered.add(Pick(url, StreamKind.HLS, fallbackName, null))
                break
            }
        }
        return ordered
    }

    // ---- yardımcılar -----------------------------------------------------------------

    private sealed class Parsed {
        class Item(val item: SourceItem) : Parsed()
        class Skip(val countAsExcluded: Boolean) : Parsed()
    }

    // Shared by search and playlistEpisodes. Every rejection before the licence check returns
    // Skip(false).
    private fun videoToItem(v: Map<String, Any?>): Parsed {
        val uuid = jsonFirstString(v["uuid"]) ?: return Parsed.Skip(false)
        if (!isValidId(uuid)) return Parsed.Skip(false)
        if (jsonTruthy(v["isLive"])) return Parsed.Skip(false)          // canlı yayın → değil
        if (jsonTruthy(v["nsfw"])) return Parsed.Skip(false)
        if (jsonTruthy(v["blacklisted"])) return Parsed.Skip(false)
        // Gizlilik bilgisi varsa ve herkese açık (1) değilse atla.
        if ((jsonObj(v["privacy"])?.get("id") as? Number)?.toInt()?.let { it != PRIVACY_PUBLIC } == true)
            return Parsed.Skip(false)

        // Yükleyen-beyanlı lisans; belirsizse fail-closed atla.
        val negotiated = PeerTubeLicence.toUrl((jsonObj(v["licence"])?.get("id") as? Number)?.toInt())
        // This is the only Skip that callers in search count as excluded.
        if (!licensePolicy.isAllowed(negotiated)) return Parsed.Skip(countAsExcluded = true)

        val title = jsonFirstString(v["name"]) ?: uuid
        // Sezon/bölüm, başlıktaki SxxEyy kalıbından.
        val episodeMatch = SERIES_REGEX.find(title)
        // The year comes from the first four characters: "1968-10-01T…" gives 1968, while "0001-…"
        // or non-digits give null.
        val published = jsonFirstString(v["originallyPublishedAt"]) ?: jsonFirstString(v["publishedAt"])
        val snippet = InternetArchiveProvider.cleanText(
            jsonFirstString(v["truncatedDescription"]) ?: jsonFirstString(v["description"]),
            MAX_DESCRIPTION,
        )
        return Parsed.Item(
            SourceItem(
                providerId = id,
                id = uuid,
                title = title,
                description = snippet,
                // Özgün yayın tarihi (yoksa yayımlanma tarihi); 1800–2100 dışı yıl yok sayılır.
                year = published?.take(4)?.toIntOrNull()?.takeIf { it in 1800..2100 },
                creator = jsonFirstString(jsonObj(v["channel"])?.get("displayName"))
                    ?: jsonFirstString(jsonObj(v["account"])?.get("displayName")),
                thumbnailUrl = absoluteUrl(jsonFirstString(v["thumbnailPath"])),
                detailsUrl = "$base/videos/watch/$uuid",
                licenseUrl = negotiated!!,
                season = episodeMatch?.groupValues?.get(1)?.toIntOrNull(),
                episode = episodeMatch?.groupValues?.get(2)?.toIntOrNull(),
            ),
        )
    }

    /** `/` ile başlayan (ama `//` ile başlamayan) yolu örneğin köküne bağlar; diğerleri için null. */
    private fun absoluteUrl(path: String?): String? = when {
        path == null -> null
        path.startsWith("/") && !path.startsWith("//") -> "$base$path"
        else -> null
    }

    private fun notPermitted(message: String) =
        ProviderResult.Failure(ProviderResult.Reason.NOT_PERMITTED, message)

    // Every request asks for JSON and caps the body at MAX_JSON_BYTES. SSL errors are caught
    // before the general IOException so that they get the TLS reason.
    private fun getJson(url: String, stage: String): ProviderResult<Any?> {
        val res = try {
            ProviderHttp.get(fetcher, url, mapOf("Accept" to "application/json"), MAX_JSON_BYTES, 1, retryDelayMs)
        } catch (e: SSLException) {
            // The failure message carries both the readable diagnosis and its technical detail.
            val d = TlsDiagnosis.diagnose(e)
            return ProviderResult.Failure(ProviderResult.Reason.TLS, "[$stage] ${d.tr} [${d.technical}]")
        } catch (e: IOException) {
            return ProviderResult.Failure(ProviderResult.Reason.NETWORK, ProviderHttp.networkMessage(stage, host, e))
        }
        // 404 is checked before the general status range so that it maps to NOT_FOUND instead of
        // HTTP_ERROR.
        if (res.code == 404) return ProviderResult.Failure(
            ProviderResult.Reason.NOT_FOUND, "[$stage] Kayıt bulunamadı (HTTP 404).",
        )
        if (res.code !in 200..299) {
            return ProviderResult.Failure(ProviderResult.Reason.HTTP_ERROR, ProviderHttp.httpMessage(stage, host, res.code))
        }
        // A body cut off at the size limit is rejected instead of being parsed in part.
        if (res.truncated) return ProviderResult.Failure(
            ProviderResult.Reason.PARSE, "[$stage] Yanıt boyut sınırını aştı.",
        )
        val body = try {
            MiniJson.parse(res.bodyText)
        } catch (e: MiniJson.JsonException) {
            return ProviderResult.Failure(ProviderResult.Reason.PARSE, "[$stage] Yanıt JSON olarak çözümlenemedi.")
        }
        return ProviderResult.Ok(body)
    }

    companion object {
        /** Küçük harfli, en az iki etiketli ana makine adı. */
        private val HOST_REGEX = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")
        /** Yol parçasına güvenle girebilecek kimlik: harf/rakam ile başlar, 6–64 karakter. */
        private val ID_REGEX = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{5,63}$")

        /** Kimlik yol parçasına güvenle girebilir mi. */
        internal fun isValidId(id: String): Boolean = ID_REGEX.matches(id)

        /** URL sorgu/yol kodlaması; boşluk `%20` olarak. */
        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        private const val MAX_DESCRIPTION = 500
        private const val MAX_JSON_BYTES = 2 * 1024 * 1024   // 2 MB
        private const val MAX_EPISODES = 100
        private const val MAX_PLAYLISTS_PER_SEARCH = 3       // bir aramada bölümleri istenen en çok liste
        private const val MAX_PLAYLISTS_LIST = 6
        private const val MAX_ALTERNATIVES = 3
        /** Sunucu tarafı lisans süzgeci: 1=CC BY, 2=CC BY-SA, 7=CC0, 8=PDM. */
        private val SEARCH_LICENCE_IDS = listOf(1, 2, 7, 8)
        /**
         * ":" cannot match ID_REGEX, so prefixed series ids and plain video ids never overlap.
         */
        const val PLAYLIST_PREFIX = "pl:"
        const val DEFAULT_HOST = "framatube.org"
        const val PROVIDER_ID = "pt"
        /** PeerTube VideoPrivacy.PUBLIC / VideoState.PUBLISHED / VideoPlaylistType.REGULAR. */
        private const val PRIVACY_PUBLIC = 1
        private const val STATE_PUBLISHED = 1
        private const val PLAYLIST_TYPE_REGULAR = 1
        /**
         * Only VOD streaming playlists are used; pickStreams accepts a playlist with no type field
         * as well.
         */
        private const val STREAMING_PLAYLIST_VOD = 1
        /** Başlıktaki SxxEyy bölüm kodu. */
        private val SERIES_REGEX = Regex("""\bS(\d{1,2})\s?E(\d{1,3})\b""", RegexOption.IGNORE_CASE)
    }
}
