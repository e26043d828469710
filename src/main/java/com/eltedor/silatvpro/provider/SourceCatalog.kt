/*
 * Holds a fixed, ordered list of catalog entries, built once when the object is first used, and
 * answers lookups over it as a whole, by id or by type. Two private factories apply the shared
 * web-page and playlist settings to each site or playlist entry. The search-API and metadata
 * entries are written out in full. Each id in the starter-site list matches an id passed to the
 * web-page factory, so each one resolves through byId. Nothing changes after initialization, so
 * the lookups need no call order.
 */
package com.eltedor.silatvpro.provider

/**
 * Curated source list: licensed search APIs, metadata, web pages and M3U playlists.
 *
 * Every `WEB_PAGE` and `M3U_PLAYLIST` entry is marked [VerificationStatus.NOT_VERIFIED].
 */
object SourceCatalog {

    /**
     * Matches the id of one web-page entry below, so byId(BELGESELX_ID) finds that entry; if
     * either side is renamed, byId returns null without any error.
     */
    const val BELGESELX_ID = "belgeselx"

    /**
     * Reused as the note of every entry built by webSite, so editing it changes all twelve
     * web-page entries at once.
     */
    private const val WEB_NOTE_TR =
        "Ana sayfa/oynatma uyumu ve WebView i\u00e7inde \u00e7al\u0131\u015f\u0131p \u00e7al\u0131\u015fmad\u0131\u011f\u0131 cihazda test edilmedi."

    /**
     * Holds the twelve web-page entry ids in the same order as they are declared in the catalog.
     * It stores ids only; the name, URL and settings come from looking the id up with byId.
     */
    val STARTER_SITES_V416: List<String> = listOf(
        "hdfilmcehennemi",
        "jetfilmizle",
        "fullhdfilmizlesene",
        "hdfilmizleau",
        "kultfilmler",
        "setfilmizle",
        "filmizle",
        "sinemacc",
        "dizilife",
        "belgeselx",
        "livetvgarden",
        "liveatlastv"
    )

    /** Sites retired from the built-in list, by id and last known URL. */
    val RETIRED_STARTER_SITES_V417: Map<String, String> = mapOf(
        "dizipal" to "https://dizipal2143.com/"
    )

    /**
     * Gives every site the same type, status, in-app-browser playback, shared note and an 8-hour
     * (480-minute) validation lifetime, so only id, name and URL differ. Fields it does not pass
     * take the CatalogEntry defaults.
     */
    private fun webSite(id: String, name: String, url: String): CatalogEntry = CatalogEntry(
        id = id,
        name = name,
        url = url,
        type = SourceType.WEB_PAGE,
        status = VerificationStatus.NOT_VERIFIED,
        playback = PlaybackSupport.IN_APP_BROWSER_ONLY,
        note = WEB_NOTE_TR,
        validationTtlMinutes = 480
    )

    /**
     * Unlike webSite, it takes isShortened from the caller: true for the three short-link URLs and
     * false for the two direct file URLs. Its 448-minute lifetime (7 h 28 min) is shorter than the
     * 480 minutes used for web pages and longer than the 160 minutes used for the search APIs.
     */
    private fun m3u(id: String, name: String, url: String, shortened: Boolean) = CatalogEntry(
        id = id,
        name = name,
        url = url,
        type = SourceType.M3U_PLAYLIST,
        status = VerificationStatus.NOT_VERIFIED,
        isShortened = shortened,
        playback = PlaybackSupport.VIA_PLAYLIST_SCREEN,
        note = "\u0130\u00e7erik, lisans ve liste durumu do\u011frulanmad\u0131.",
        validationTtlMinutes = 448
    )

    /**
     * The declaration order is what getEntries and ofType return: four licensed search APIs, one
     * metadata-only entry, twelve web pages, then five playlists, 22 entries in all. Every id is
     * distinct, which byId relies on because it stops at the first match.
     */
    private val entries: List<CatalogEntry> = listOf(
        CatalogEntry(
            id = "internet-archive",
            name = "Internet Archive",
            url = "https://archive.org/",
            type = SourceType.LICENSED_SEARCH,
            status = VerificationStatus.INTEGRATED_UNTESTED_LIVE,
            search = SearchSupport.LICENSED_API,
            providerId = "ia",
            playback = PlaybackSupport.PLAYER_AFTER_VALIDATION,
            note = "Yaln\u0131z kamu mal\u0131/CC kay\u0131tlar\u0131. Canl\u0131 API ile do\u011frulanmad\u0131.",
            validationTtlMinutes = 160
        ),
        CatalogEntry(
            id = "peertube",
            name = "PeerTube (framatube.org)",
            url = "https://framatube.org/",
            type = SourceType.LICENSED_SEARCH,
            status = VerificationStatus.INTEGRATED_UNTESTED_LIVE,
            search = SearchSupport.LICENSED_API,
            providerId = "pt",
            playback = PlaybackSupport.PLAYER_AFTER_VALIDATION,
            note = "Resm\u00ee PeerTube REST API; yaln\u0131z CC BY / CC BY-SA / CC0 / PDM " +
                "beyanl\u0131 kay\u0131tlar. Dizi = oynatma listesi. MP4, WebM ya da HLS do\u011frudan ak\u0131\u015f. " +
                "Canl\u0131 sunucuyla ve cihazda do\u011frulanmad\u0131.",
            validationTtlMinutes = 160
        ),
        CatalogEntry(
            id = "wikimedia-commons",
            name = "Wikimedia Commons",
            url = "https://commons.wikimedia.org/",
            type = SourceType.LICENSED_SEARCH,
            status = VerificationStatus.DEVICE_VERIFIED,
            search = SearchSupport.LICENSED_API,
            providerId = "wc",
            playback = PlaybackSupport.PLAYER_AFTER_VALIDATION,
            note = "Resm\u00ee MediaWiki API; yaln\u0131z CC BY / CC BY-SA / CC0 / kamu mal\u0131 video dosyalar\u0131 (WebM/MP4). " +
                "Film/dizi de\u011fil, k\u0131sa-uzun serbest videolar; b\u00f6l\u00fcm yap\u0131s\u0131 yok. " +
                "V41'de kullan\u0131c\u0131, bir Commons videosunun SilaTV PRO oynat\u0131c\u0131s\u0131nda oynad\u0131\u011f\u0131n\u0131 " +
                "cihaz\u0131nda do\u011frulad\u0131 (orijinal WebM/MP4 dosyas\u0131). V42'de eklenen Ogg\u2192WebM t\u00fcrev se\u00e7imi " +
                "ve yedek ak\u0131\u015f cihazda hen\u00fcz denenmedi.",
            validationTtlMinutes = 160
        ),
        CatalogEntry(
            id = "nasa-ivl",
            name = "NASA Image and Video Library",
            url = "https://images.nasa.gov/",
            type = SourceType.LICENSED_SEARCH,
            status = VerificationStatus.INTEGRATED_UNTESTED_LIVE,
            search = SearchSupport.LICENSED_API,
            providerId = "nasa",
            playback = PlaybackSupport.PLAYER_AFTER_VALIDATION,
            note = "Resm\u00ee, anahtars\u0131z images-api.nasa.gov. Yaln\u0131z NASA merkezi yap\u0131m\u0131, \u00fc\u00e7\u00fcnc\u00fc taraf kredisi " +
                "olmayan videolar (ABD h\u00fck\u00fcmeti i\u015fi; kamu mal\u0131 olarak i\u015faretlenir, \u00f6\u011fe ba\u015f\u0131na denetlenir; " +
                "hukuki tavsiye de\u011fildir). https MP4 do\u011frudan ak\u0131\u015f. Masa\u00fcst\u00fc taray\u0131c\u0131da MP4 oynad\u0131; " +
                "Media3/TV'de ve ger\u00e7ek cihazda DENENMED\u0130.",
            validationTtlMinutes = 160
        ),
        CatalogEntry(
            id = "tmdb",
            name = "TMDB (metadata)",
            url = "https://www.themoviedb.org/",
            type = SourceType.METADATA_SEARCH,
            status = VerificationStatus.BUILT_IN,
            playback = PlaybackSupport.NONE,
            note = "Yaln\u0131zca meta veri; uygulaman\u0131n mevcut servisi. Bu ekranda aranmaz.",
            validationTtlMinutes = 480
        ),
        // WEB_PAGE — all NOT_VERIFIED
        webSite("hdfilmcehennemi", "HdFilmCehennemi", "https://www.hdfilmcehennemi.com/"),
        webSite("jetfilmizle", "JetFilm\u0130zle", "https://jetfilmizle.app/"),
        webSite("fullhdfilmizlesene", "FullHDFilizlesene", "https://www.fullhdfilmizlesene.now/"),
        webSite("hdfilmizleau", "HDfilmizleau", "https://www.hdfilmizle.live/ulke/avustralya/"),
        webSite("kultfilmler", "KultFilmler", "https://kultfilmler.net/ulkeler/"),
        webSite("setfilmizle", "SetFilmizle", "https://www.setfilmizle.ltd/"),
        webSite("filmizle", "Film\u0130zle", "https://www.hdfilmizle.ink/"),
        webSite("sinemacc", "Sinemacc", "https://sinemacc.com/"),
        webSite("dizilife", "DiziLife", "https://dizi82.life/"),
        webSite("belgeselx", "Belgeselx", "https://belgeselx.com/"),
        webSite("livetvgarden", "LiveTVGarden", "https://livetvgarden.com/tr/countries/"),
        webSite("liveatlastv", "LiveAtlasTV", "https://tvatlas.app/countries"),
        // M3U_PLAYLIST — all NOT_VERIFIED
        m3u("m3u-webtefilm", "WebteFilm (GitHub)", "https://raw.githubusercontent.com/playlist-owner-one/smart/refs/heads/main/WebteFilm.m3u", shortened = false),
        m3u("m3u-power-sinema", "Power Sinema (GitHub)", "https://raw.githubusercontent.com/playlist-owner-two/patr0n/refs/heads/site/lists/power-sinema.m3u", shortened = false),
        m3u("m3u-power-cinema", "Power Cinema (tinyurl)", "https://tinyurl.com/power-cinema", shortened = true),
        m3u("m3u-fanatikplay-film", "Fanatikplay Film (tinyurl)", "https://tinyurl.com/FanatikplayFilm", shortened = true),
        m3u("m3u-tinyurl-2bhf2qox", "Liste (tinyurl/2bhf2qox)", "https://tinyurl.com/2bhf2qox", shortened = true)
    )

    /**
     * Returns the backing list itself, not a copy; the read-only List type prevents changes
     * through this reference.
     */
    fun getEntries(): List<CatalogEntry> = entries
    /**
     * Scans the list in order and compares ids exactly, including case; an unknown or differently
     * cased id gives null.
     */
    fun byId(id: String): CatalogEntry? = entries.firstOrNull { it.id == id }
    /**
     * Keeps declaration order, so ofType(SourceType.M3U_PLAYLIST) yields the five playlists as
     * listed; a type with no entries gives an empty list.
     */
    fun ofType(type: SourceType): List<CatalogEntry> = entries.filter { it.type == type }
}
