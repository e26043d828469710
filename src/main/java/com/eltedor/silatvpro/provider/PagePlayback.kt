package com.eltedor.silatvpro.provider

// Browser page/navigation rules as pure functions (no Android/WebView types).
object PagePlayback {

    // Stream kind of a sub-resource request. Null for main-frame loads, known
    // ad hosts, a missing URL and anything that is not https.
    fun kindOfRequest(url: String?, isMainFrame: Boolean, isKnownAdHost: Boolean = false): StreamKind? =
        if (isMainFrame || url == null || isKnownAdHost) null
        else if (!url.startsWith("https://", ignoreCase = true)) null
        else StreamValidator.kindFromUrl(url)

    // The visible notice for a page that produced video streams but couldn't
    // hand one to SilaTV (the site plays the video in its own player). Null when
    // no stream was detected or the page is itself an openable provider item.
    fun notice(pageUrl: String?, seen: Set<StreamKind>, turkish: Boolean): String? {
        // With no stream seen there is nothing to report, whatever the page is.
        if (seen.isEmpty()) return null
        // A provider item page can be opened directly, so the "not handed off" notice would be
        // misleading there.
        if (BrowserPolicy.providerPage(pageUrl) != null) return null
        // Sorting by ordinal makes the same set always produce the same text, independent of
        // insertion order.
        val kinds = seen.sortedBy { it.ordinal }.joinToString(", ") { it.name }
        // The message language is picked only by the flag; no other locale is checked.
        return if (turkish)
            "Bu sayfa videoyu kendi oynatıcısıyla yüklüyor ($kinds akışı algılandı). " +
                    "SilaTV oynatıcısına AKTARILMADI: bu sitenin kullanım izni doğrulanamıyor " +
                    "ve akış sitenin kendi oynatıcısına/korumasına bağlı olabilir. Videoyu sayfadaki oynatıcıyla izleyin."
        else
            "This page loads the video with its own player ($kinds stream detected). " +
                    "It was NOT sent to the SilaTV player: this site's usage permission cannot be verified " +
                    "and the stream may depend on the site's own player/protection. Watch the video with the page's player."
    }

    // Whether the current page is an openable provider item.
    fun isProviderItemPage(pageUrl: String?): Boolean =
        BrowserPolicy.providerPage(pageUrl) != null

    /**
     * Every outcome of openAction is one of these two cases, so callers can handle it
     * exhaustively.
     */
    sealed class OpenAction {
        data class PlayProviderItem(val providerId: String, val itemId: String) : OpenAction()
        /**
         * shortMessage defaults to the full message. The archive, provider-list and DRM branches
         * pass only one text, so both fields hold the same string.
         */
        data class Explain(val reason: Reason, val message: String, val shortMessage: String = message) : OpenAction()

        /**
         * The reason carries the same name as the bracketed code in the text, so callers can
         * branch on it without parsing the message.
         */
        enum class Reason {
            ARCHIVE_NOT_AN_ITEM,     // archive.org page that is not a single item
            PROVIDER_NOT_AN_ITEM,    // provider host but not a single item page
            DRM_PROTECTED,           // page requested DRM playback: never bypassed
            OWN_PLAYER_STREAM,       // site plays with its own (possibly protected) player
            NO_AUTHORIZED_STREAM     // site host but no permitted handoff
        }
    }

    // What the "Open in SilaTV" button should do for the current page.
    //  - a provider item page → play it in the SilaTV player;
    //  - an Internet Archive page that is NOT a single item → explain how to
    //    open an item page instead;
    //  - a provider host page that is not a single item → PROVIDER_NOT_AN_ITEM;
    //  - a DRM request → DRM_PROTECTED;
    //  - observed video streams → OWN_PLAYER_STREAM with the observed stream types;
    //  - otherwise → NO_AUTHORIZED_STREAM.
    fun openAction(
        pageUrl: String?, seen: Set<StreamKind>, turkish: Boolean,
        drmRequested: Boolean = false
    ): OpenAction {
        // The provider-item check must run first: an item page on archive.org would otherwise hit
        // the archive branch below and be explained away instead of played.
        BrowserPolicy.providerPage(pageUrl)?.let { return OpenAction.PlayProviderItem(it.providerId, it.itemId) }
        // An empty string stands in for a null URL, so a missing page goes through the same
        // checks. The host is lowercased so a mixed-case archive host still matches the two exact
        // names below. Any other archive.org subdomain falls through to the generic branches.
        val host = BrowserPolicy.hostOf(pageUrl ?: "")?.lowercase()
        // Only the two exact host names count; a page on another host with an archive path is not
        // covered here.
        if (host == "archive.org" || host == "www.archive.org") {
            // An item page already played above; anything else on the host (search,
            // collection, listing) is not a single item we can play.
            return OpenAction.Explain(
                OpenAction.Reason.ARCHIVE_NOT_AN_ITEM,
                if (turkish) "Bu Internet Archive sayfası tek bir kayıt değil. Oynatmak için bir kaydın " +
                        "sayfasını (details) açın."
                else "This Internet Archive page is not a single item. Open an item (details) page to play it."
            )
        }
        // Host on the provider allow-list but this page is not a single item.
        if (BrowserPolicy.isProviderHost(pageUrl)) return OpenAction.Explain(
            OpenAction.Reason.PROVIDER_NOT_AN_ITEM,
            if (turkish) "Bu sayfa tek bir video kaydı değil (liste/arama/ana sayfa). Oynatmak için bir videonun " +
                    "kendi sayfasını açıp ▶ SilaTV'de Aç'a basın. [kod: PROVIDER_NOT_AN_ITEM]"
            else "This page is not a single video item (list/search/home). Open the video's own page and press " +
                    "▶ Open in SilaTV. [code: PROVIDER_NOT_AN_ITEM]"
        )
        // Other hosts: state which requirement is missing; the bracketed code
        // tells the cases apart: DRM_PROTECTED / OWN_PLAYER_STREAM / NO_AUTHORIZED_STREAM.
        val hostName = BrowserPolicy.hostOf(pageUrl ?: "") ?: "?"
        // DRM is checked before the observed streams, so a DRM page that also produced streams
        // reports DRM_PROTECTED, not OWN_PLAYER_STREAM.
        if (drmRequested) return OpenAction.Explain(
            OpenAction.Reason.DRM_PROTECTED,
            if (turkish)
                "SilaTV oynatıcısına aktarılamaz: bu sayfadaki video DRM (korumalı içerik " +
                        "lisansı) istiyor ($hostName). Uygulama DRM ve erişim korumalarını aşmaz; " +
                        "bu kaynak SilaTV oynatıcısında desteklenmiyor. [kod: DRM_PROTECTED]"
            else
                "Cannot be sent to the SilaTV player: the video on this page requires DRM " +
                        "(protected content licence) ($hostName). The app does not bypass DRM or access " +
                        "protection; this source is not supported in the SilaTV player. [code: DRM_PROTECTED]"
        )
        // Reached only for a host that is neither an archive host nor on the provider list.
        if (seen.isNotEmpty()) {
            // Sorting by ordinal lists the same set of kinds in the same order however the set was
            // filled.
            val kinds = seen.sortedBy { it.ordinal }.joinToString(", ") { it.name }
            // The first text is the full explanation and the second is the short form. Only this
            // branch and the last one supply a separate short text.
            return OpenAction.Explain(
                OpenAction.Reason.OWN_PLAYER_STREAM,
                if (turkish) "SilaTV'ye aktarılmadı (bu bir hata değil, izin kuralı). " +
                        "Eksik koşul: bu sayfa bir Internet Archive kaydı değil ($hostName) ve bu site " +
                        "için resmî API, lisans/izin beyanı ya da izinli doğrudan video adresi yok. " +
                        "Sayfanın videosu sitenin kendi oynatıcısında çalışıyor ($kinds akışı algılandı); " +
                        "bu akış izinsiz olabileceği ve sitenin korumasına bağlı olabileceği için SilaTV " +
                        "oynatıcısına zorla aktarılmaz. Videoyu sayfadaki oynatıcıyla izlemeye devam " +
                        "edebilirsiniz; bu ekran açık kaldı. [kod: OWN_PLAYER_STREAM]"
                else "Not sent to SilaTV (this is not an error, it is a permission rule). " +
                        "Missing condition: this page is not an Internet Archive item ($hostName) and there " +
                        "is no official API, license/permission statement or permitted direct video " +
                        "address for this site. Its video runs in the site's own player ($kinds stream " +
                        "detected); because that stream may be unlicensed or tied to the site's " +
                        "protection, it is not forced into the SilaTV player. You can keep watching with " +
                        "the page's player; this screen stays open. [code: OWN_PLAYER_STREAM]",
                if (turkish) "SilaTV'ye aktarılmadı: hata değil, izin kuralı ($hostName için izinli " +
                        "API/doğrudan video adresi yok). Sayfadaki oynatıcıyla izlemeye devam edin. " +
                        "[kod: OWN_PLAYER_STREAM]"
                else "Not sent to SilaTV: not an error, a permission rule (no permitted API/direct " +
                        "video address for $hostName). Keep watching in the page's player. " +
                        "[code: OWN_PLAYER_STREAM]"
            )
        }
        // Fallback: not a provider page, not DRM, and no stream seen. The text says plainly that
        // an empty stream set does not mean the page has no video.
        return OpenAction.Explain(
            OpenAction.Reason.NO_AUTHORIZED_STREAM,
            if (turkish) "SilaTV'ye aktarılmadı (bu bir hata değil, izin kuralı). " +
                    "Eksik koşul: bu sayfa bir Internet Archive kaydı değil ($hostName). Bu düğme yalnız " +
                    "izni doğrulanabilen kayıtları (archive.org/details/<kayıt>, framatube.org videoları, " +
                    "images.nasa.gov/details/<kayıt>, commons.wikimedia.org/wiki/File:<video>; lisansı " +
                    "kamu malı/CC) SilaTV oynatıcısına aktarır; bu site için resmî API, lisans/izin beyanı " +
                    "ya da izinli doğrudan video adresi yok. Bu sayfada algılanan akış: yok (bu, sayfada " +
                    "video olmadığı anlamına gelmez; site oynatıcısı akışı bu uygulamanın göremeyeceği " +
                    "biçimde yüklüyor olabilir). Videoyu sayfadaki oynatıcıyla izlemeye devam " +
                    "edebilirsiniz; bu ekran açık kaldı. [kod: NO_AUTHORIZED_STREAM]"
            else "Not sent to SilaTV (this is not an error, it is a permission rule). " +
                    "Missing condition: this page is not an Internet Archive item ($hostName). This button " +
                    "only sends records with a verifiable permission (archive.org/details/<item>, " +
                    "framatube.org videos, images.nasa.gov/details/<item>, commons.wikimedia.org/wiki/" +
                    "File:<video>; public-domain/CC license) to the SilaTV player; for this site there is " +
                    "no official API, license/permission statement or permitted direct video address. " +
                    "Stream detected on this page: none (that does not mean there is no video; the site's " +
                    "player may load it in a way this app cannot see). You can keep watching with the " +
                    "page's player; this screen stays open. [code: NO_AUTHORIZED_STREAM]",
            if (turkish) "SilaTV'ye aktarılmadı: hata değil, izin kuralı ($hostName için izinli " +
                    "API yok; yalnız Internet Archive, PeerTube, NASA, Wikimedia Commons kayıtları " +
                    "aktarılır). Sayfadaki oynatıcıyla izleyin. [kod: NO_AUTHORIZED_STREAM]"
            else "Not sent to SilaTV: not an error, a permission rule (no permitted API for $hostName; " +
                    "only Internet Archive, PeerTube, NASA, Wikimedia Commons items are sent). " +
                    "Watch in the page's player. [code: NO_AUTHORIZED_STREAM]"
        )
    }

    // The generic handoff hint: which sources SilaTV can play. Suppressed for
    // openable provider item pages. Null = show nothing.
    fun generalHint(pageUrl: String?, turkish: Boolean): String? {
        // Uses the same suppression rule as notice(), so a provider item page never shows either
        // text.
        if (BrowserPolicy.providerPage(pageUrl) != null) return null
        return if (turkish)
            "Sitedeki video sitenin kendi oynatıcısında çalışır. SilaTV oynatıcısına yalnızca kullanım izni " +
                    "doğrulanan kaynaklar (Internet Archive, PeerTube, NASA, Wikimedia Commons) aktarılır."
        else
            "Videos on this site play in the site's own player. Only sources with a verified usage license " +
                    "(Internet Archive, PeerTube, NASA, Wikimedia Commons) are sent to the SilaTV player."
    }

    // Shown when a page asks for DRM-protected playback, which is never bypassed.
    fun drmNotice(pageUrl: String?, turkish: Boolean): String {
        // "?" is used when the URL is null or no host can be read from it, so the message always
        // has something in the brackets.
        val host = BrowserPolicy.hostOf(pageUrl ?: "") ?: "?"
        return if (turkish)
            "Bu sayfa DRM korumalı oynatma istedi ($host). DRM korumalı videolar SilaTV oynatıcısına " +
                    "aktarılamaz; uygulama korumayı aşmaz."
        else
            "This page requested DRM-protected playback ($host). DRM-protected videos cannot be sent to " +
                    "the SilaTV player; the app does not bypass protection."
    }
}
