package com.eltedor.silatvpro.provider

import java.net.URI
import java.net.URLDecoder

/**
 * Pure navigation policy for the in-app browser.
 *
 * Every question is **fail-closed**: an unknown scheme, an unreadable URL or an unsafe
 * host is treated as something to block.
 */
object BrowserPolicy {

    /** Why a navigation is blocked. */
    enum class BlockKind {
        /** No URL at all. */
        EMPTY,
        /** Cleartext `http://`. */
        INSECURE_HTTP,
        /** A handler scheme that would hand execution to another app. */
        EXTERNAL_APP_SCHEME,
        /**
         * Not a web address and not a recognised handoff scheme, or a host that
         * [UrlSafety] rejects. Blocked, naming the scheme where there is one.
         */
        UNSAFE_TARGET,
    }

    /** What the in-app browser should do with a URL. */
    sealed class Navigation {
        /** An ordinary web page the in-app browser should render. */
        object Internal : Navigation()
        /** A direct video file link, with its archive.org item id when it has one. */
        data class DirectMedia(val url: String, val kind: StreamKind, val archiveItemId: String?) : Navigation()
        data class Blocked(val kind: BlockKind, val reason: String) : Navigation()
    }

    /** Classify a URL into what the in-app browser should do with it. */
    fun classify(url: String?): Navigation {
        val u = url?.trim().orEmpty()
        if (u.isEmpty()) return Navigation.Blocked(BlockKind.EMPTY, "Adres boş.")
        val scheme = u.substringBefore(':', "").lowercase()
        // Not a URL at all (no scheme): blocked before the HTTP/handoff split.
        if (scheme.isEmpty() || u.indexOf(':') < 0) {
            return Navigation.Blocked(BlockKind.UNSAFE_TARGET, "Geçersiz adres.")
        }
        when (scheme) {
            "http" -> return Navigation.Blocked(
                BlockKind.INSECURE_HTTP,
                "Güvenli olmayan HTTP bağlantısı reddedildi (${hostOf(u) ?: "?"}"
            )
            "https" -> {
                // Hosts that UrlSafety rejects are blocked before the media check.
                val v = UrlSafety.checkHost(u)
                if (v is UrlSafety.Verdict.Unsafe) return Navigation.Blocked(BlockKind.UNSAFE_TARGET, v.reason)
                val kind = StreamValidator.kindFromUrl(u)
                return if (kind != null) Navigation.DirectMedia(u, kind, archiveItemId(u))
                else Navigation.Internal
            }
            in EXTERNAL_APP_SCHEMES -> return Navigation.Blocked(
                BlockKind.EXTERNAL_APP_SCHEME,
                "Harici uygulama bağlantısı ($scheme:) engellendi; otomatik olarak başka uygulamaya devredilmez."
            )
            else -> return Navigation.Blocked(
                BlockKind.UNSAFE_TARGET,
                "Desteklenmeyen/güvensiz bağlantı türü ($scheme:) engellendi."
            )
        }
    }

    sealed class Decision {
        object Allow : Decision()
        data class Block(val reason: String) : Decision()
    }

    /** Only an internal web page may be loaded as a page; everything else is blocked. */
    fun decide(url: String?): Decision = when (val n = classify(url)) {
        is Navigation.Internal -> Decision.Allow
        is Navigation.Blocked -> Decision.Block(n.reason)
        is Navigation.DirectMedia -> Decision.Block("Doğrudan video dosyası bağlantısı sayfa olarak açılmaz.")
    }

    /**
     * The outcome for a popup's URL: [Wait] while it has no URL yet (empty or `about:blank`),
     * [Open] for an internal web page, [Blocked] otherwise.
     */
    sealed class Popup {
        object Wait : Popup()
        data class Open(val url: String) : Popup()
        data class Blocked(val reason: String) : Popup()
    }

    /** Only an internal web page may survive in a popup. */
    fun decidePopupUrl(url: String?): Popup {
        val u = url?.trim().orEmpty()
        if (u.isEmpty() || u.equals("about:blank", true)) return Popup.Wait
        return when (val n = classify(u)) {
            is Navigation.Internal -> Popup.Open(u)
            is Navigation.Blocked -> Popup.Blocked(n.reason)
            is Navigation.DirectMedia -> Popup.Blocked("Doğrudan video dosyası bağlantısı sayfa olarak açılmaz.")
        }
    }

    /** A popup may only be created by a real user gesture. */
    fun allowPopupCreation(isUserGesture: Boolean): Boolean = isUserGesture

    /** User-facing load error: `tr` is Turkish (the app default), `en` English. */
    class Message(val tr: String, val en: String) {
        fun forLang(turkish: Boolean): String = if (turkish) tr else en
    }

    /** Turkish + English so the message can follow the app's language setting. */
    fun describeLoadError(code: Int): Message = when (code) {
        ERROR_BAD_URL -> Message("Geçersiz adres.", "Invalid address.")
        ERROR_UNSUPPORTED_SCHEME -> Message("Desteklenmeyen bağlantı türü.", "Unsupported link type.")
        ERROR_REDIRECT_LOOP -> Message("Sayfa sonsuz yönlendirme döngüsüne girdi.", "The page entered a redirect loop.")
        ERROR_TIMEOUT -> Message("Bağlantı zaman aşımına uğradı.", "The connection timed out.")
        ERROR_FAILED_SSL_HANDSHAKE -> Message(
            "Güvenli bağlantı (TLS) kurulamadı. Sertifika doğrulaması atlanmaz. Cihaz saatini ve sistem güncellemelerini kontrol edin; VPN/DNS filtresi ya da ağ cihazı bağlantıya müdahale ediyor olabilir.",
            "Could not establish a secure (TLS) connection. Certificate verification is never bypassed. " +
                "Check the device clock and system updates; a VPN/DNS filter or network device may be interfering.",
        )
        ERROR_HOST_LOOKUP -> Message(
            "Sunucu adı çözümlenemedi (DNS). Adres değişmiş/kapanmış olabilir ya da ağınız/servis sağlayıcınız bu adrese erişimi engelliyor olabilir.",
            "The server name could not be resolved (DNS). The address may have changed or been shut down, " +
                "or your network/ISP may be blocking it.",
        )
        ERROR_CONNECT -> Message(
            "Sunucuya bağlanılamadı. İnternet bağlantınızı kontrol edin; site kapalı olabilir.",
            "Could not connect to the server. Check your internet connection; the site may be down.",
        )
        ERROR_IO -> Message(
            "Sunucuya bağlanılamadı. İnternet bağlantınızı kontrol edin; site kapalı olabilir.",
            "Could not connect to the server. Check your internet connection; the site may be down.",
        )
        ERROR_TOO_MANY_REQUESTS -> Message("Çok fazla istek; biraz sonra tekrar deneyin.", "Too many requests; try again later.")
        ERROR_UNSAFE_RESOURCE -> Message(
            "Güvenli Tarama bu sayfayı tehlikeli olarak işaretledi; yükleme durduruldu.",
            "Safe Browsing flagged this page as unsafe; loading was stopped.",
        )
        else -> Message(
            "Sayfa yüklenemedi (hata kodu $code).",
            "The page could not be loaded (error code $code).",
        )
    }

    fun describeHttpError(code: Int): Message = when (code) {
        401, 403 -> Message(
            "Site bu uygulamaya erişimi reddetti (HTTP $code). Bot/bölge koruması ya da giriş gerektiriyor olabilir; uygulama bu korumaları aşmaz.",
            "The site refused access for this app (HTTP $code). It may use bot/region protection or require sign-in; " +
                "the app does not bypass such protections.",
        )
        404, 410 -> Message(
            "Sayfa bulunamadı (HTTP $code). Adres değişmiş ya da kaldırılmış olabilir; " +
                "site sık sık alan adı değiştiriyorsa güncel adresi kaynak yöneticisinden düzenleyin.",
            "Page not found (HTTP $code). The address may have changed or been removed; if the site changes domains " +
                "often, edit the current address in Manage Sources.",
        )
        429 -> Message(
            "Site kısa sürede çok fazla istek aldığı için sınırladı (HTTP 429). Birkaç dakika bekleyip tekrar deneyin.",
            "The site rate-limited requests (HTTP 429). Wait a few minutes and try again.",
        )
        451 -> Message(
            "Sayfa hukuki nedenle erişime kapalı (HTTP 451). Uygulama bunu aşmaz.",
            "The page is unavailable for legal reasons (HTTP 451). The app does not bypass this.",
        )
        in 500..599 -> Message(
            "Site sunucusu geçici olarak yanıt veremiyor (HTTP $code). Bir doğrulama/bakım sayfası gösteriliyor olabilir; biraz sonra tekrar deneyin.",
            "The site server cannot respond right now (HTTP $code). A verification or maintenance page may be shown; try again later.",
        )
        else -> Message("Site HTTP $code", "The site returned HTTP $code.")
    }

    /** An SSL failure is always fatal: the message offers no option to continue. */
    fun describeSslError(primaryError: Int): Message {
        val detail = when (primaryError) {
            0 -> Message("Sertifika henüz geçerli değil (cihaz saatini kontrol edin).", "The certificate is not valid yet (check the device clock).")
            1 -> Message("Sertifikanın süresi dolmuş (ya da cihaz saati yanlış).", "The certificate has expired (or the device clock is wrong).")
            2 -> Message("Sertifika bu alan adına ait değil.", "The certificate does not match this domain.")
            3 -> Message("Sertifika güvenilir bir kuruluştan değil (cihazın CA deposu eski olabilir).", "The certificate is not from a trusted authority (the device CA store may be outdated).")
            4 -> Message("Sertifika tarihi geçersiz.", "The certificate date is invalid.")
            else -> Message("Sertifika geçersiz.", "The certificate is invalid.")
        }
        return Message(
            "${detail.tr} Bağlantı güvenlik nedeniyle reddedildi; devam etme seçeneği yoktur.",
            "${detail.en} The connection was refused for safety; there is no option to continue.",
        )
    }

    // WebViewClient.ERROR_UNSUPPORTED_SCHEME / ERROR_HOST_LOOKUP / ERROR_CONNECT etc.
    private const val ERROR_BAD_URL = -12
    private const val ERROR_UNSUPPORTED_SCHEME = -10
    private const val ERROR_REDIRECT_LOOP = -9
    private const val ERROR_TIMEOUT = -8
    private const val ERROR_IO = -7
    private const val ERROR_CONNECT = -6
    private const val ERROR_FAILED_SSL_HANDSHAKE = -11
    private const val ERROR_HOST_LOOKUP = -2
    private const val ERROR_TOO_MANY_REQUESTS = -15
    private const val ERROR_UNSAFE_RESOURCE = -16

    /** Host of a URL, or null when there is none or it cannot be parsed. */
    fun hostOf(url: String?): String? =
        if (url == null) null
        else try {
            URI(url.trim()).host?.removePrefix("")
        } catch (e: Exception) {
            null
        }

    /** Schemes that would hand the navigation over to another app. */
    private val EXTERNAL_APP_SCHEMES = setOf(
        "intent", "market", "tel", "sms", "smsto", "mailto", "geo", "vnd.youtube",
        "acestream", "whatsapp", "tg", "fb", "twitter", "instagram",
        "viber", "skype", "content",
    )

    private const val NASA_PAGE_HOST = "images.nasa.gov"
    /** Public Wikimedia Commons PAGE hosts (file pages, not media) routed into the provider. */
    private val COMMONS_PAGE_HOSTS = setOf("commons.wikimedia.org", "commons.m.wikimedia.org")

    /** A decomposed `https://` URL: lowercase `host` and the non-empty path segments. */
    private class HttpsParts(val host: String, val segments: List<String>)

    private fun httpsParts(url: String?): HttpsParts? {
        val u = url?.trim().orEmpty()
        if (!u.startsWith("https://", ignoreCase = true)) return null
        val rest = u.substring(8)
        val hostport = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        // Fail closed on an empty host, user info or an explicit port.
        if (hostport.isEmpty() || hostport.contains('@') || hostport.contains(':')) return null
        val after = rest.substring(hostport.length)
        val path = after.substringBefore('?').substringBefore('#')
        val segments = path.split('/').filter { it.isNotEmpty() }
        return HttpsParts(hostport.lowercase(), segments)
    }

    /** Decode one path segment; null on bad %-encoding. */
    private fun pathDecode(s: String): String? = try {
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (e: IllegalArgumentException) {
        null
    }

    /** If [url] is an archive.org item page/stream (`https://(www.)?archive.org/{details|download|embed}/<id>/…`),
     *  the item id; else null. The host must be exactly `archive.org`/`www.archive.org`, and the id
     *  (the segment up to any `&`) must be valid under [InternetArchiveProvider.isValidId]. */
    fun archiveItemId(url: String?): String? {
        val u = url?.trim().orEmpty()
        if (!u.startsWith("https://", ignoreCase = true)) return null
        val rest = u.substring(8)
        val host = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        if (host.contains('@') || host.contains(':')) return null
        if (!host.lowercase().let { it == "archive.org" || it == "www.archive.org" }) return null
        val segs = rest.substring(host.length).substringBefore('?').substringBefore('#')
            .split('/').filter { it.isNotEmpty() }
        if (segs.size < 2 || segs[0] !in listOf("details", "download", "embed")) return null
        return segs[1].substringBefore('&').takeIf { InternetArchiveProvider.isValidId(it) }
    }

    /** A provider item page: the provider it belongs to and the item id within it. */
    data class ProviderPage(val providerId: String, val itemId: String)

    /** The provider page [url] is a view of, or null if it is not one. Exact host + shape, no heuristics. */
    fun providerPage(url: String?): ProviderPage? {
        archiveItemId(url)?.let { return ProviderPage(InternetArchiveProvider.PROVIDER_ID, it) }
        val p = httpsParts(url) ?: return null
        val segs = p.segments
        // Framatube video page, by its short form or by `/videos/watch|embed/<id>`.
        if (p.host == videoSite) {
            val id = when {
                segs.size >= 2 && segs[0] == videoAccount && segs[1] != "p" -> segs[1]
                segs.size >= 3 && segs[0] == "videos" &&
                    (segs[1] == "watch" || segs[1] == "embed") && segs[2] != videoPlaylist -> segs[2]
                else -> null
            }
            return id?.takeIf { PeerTubeProvider.isValidId(it) }?.let { ProviderPage(PeerTubeProvider.PROVIDER_ID, it) }
        }
        // NASA Image and Video Library item page; the id is decoded before it is validated.
        if (p.host == NASA_PAGE_HOST) {
            val nasaId = when {
                segs.size >= 2 && segs[0] == "details" -> segs[1]
                segs.isNotEmpty() && segs[0].startsWith("details-") ->
                    segs[0].removePrefix("details-").removeSuffix(".html")
                else -> null
            }
            return nasaId?.let { pathDecode(it) }?.trim()
                ?.takeIf { it.isNotEmpty() && NasaImageVideoProvider.isValidId(it) }
                ?.let { ProviderPage(NasaImageVideoProvider.PROVIDER_ID, it) }
        }
        // Wikimedia Commons file page `/wiki/<title>`: `_` becomes a space, the decoded
        // title must be valid, and the id is prefixed `title:`.
        if (p.host in COMMONS_PAGE_HOSTS && segs.size == 2 && segs[0] == "wiki") {
            pathDecode(segs[1])?.replace('_', ' ')?.trim()?.let {
                if (!WikimediaCommonsProvider.isValidFileTitle(it)) return null
                return ProviderPage(WikimediaCommonsProvider.PROVIDER_ID, WikimediaCommonsProvider.TITLE_PREFIX + it)
            }
        }
        return null
    }

    /** Whether a URL's host is one of the providers' own page hosts. */
    fun isProviderHost(url: String?): Boolean {
        val host = httpsParts(url)?.host ?: return false
        return host == "archive.org" || host == "www.archive.org" || host == videoSite ||
            host == NASA_PAGE_HOST || host in COMMONS_PAGE_HOSTS
    }

    private const val videoSite = "framatube.org"
    private const val videoAccount = "w"
    private const val videoPlaylist = "playlist"
}
