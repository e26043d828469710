/*
 * Decides where a playback source may be opened and explains that decision to the user.
 * mediaStreamOf admits a resolved stream as media only after HTTPS, host-safety and page-extension
 * checks. allows then limits media to the SilaTV or external player, and web pages to the Web
 * Player. For page actions, options picks the sheet choices, label and targetOf turn each choice
 * into text and a PlayTarget, and unavailableReasons calls options to explain every missing
 * player. diagnose recomputes the open action through PagePlayback.openAction and builds localized
 * causes plus a log line.
 */
package com.eltedor.silatvpro.provider

import java.net.URI
import java.util.Locale

/**
 * Routing policy between playback sources and the SilaTV Player, an
 * external player and the Web Player.
 *
 *  - A [PlaybackSource.WebPage] only goes to the Web Player.
 *  - A [PlaybackSource.MediaStream] goes to the SilaTV Player or an
 *    external player.
 */
object PlaybackRouting {

    /** MIME type for a stream kind. */
    fun mimeFor(kind: StreamKind): String = when (kind) {
        // The when is an expression over the stream kind, so a kind without a branch here fails to
        // compile rather than getting no MIME type.
        StreamKind.HLS -> "application/x-mpegURL"
        StreamKind.DASH -> "application/dash+xml"
        StreamKind.MP4 -> "video/mp4"
        StreamKind.WEBM -> "video/webm"
        StreamKind.MKV -> "video/x-matroska"
    }

    private val PAGE_EXTENSIONS = listOf(
        ".html", ".htm", ".php", ".asp", ".aspx", ".jsp"
    )

    /**
     * A resolved URL is only treated as media when it is still a clean HTTPS
     * URL at a safe destination AND its path does not look like a web page.
     * An unparsable URL is no media.
     */
    fun mediaStreamOf(stream: ResolvedStream, verified: Boolean): PlaybackSource.MediaStream? {
        // The trimmed URL is both the one checked and the one stored, so the returned stream never
        // carries surrounding whitespace.
        val url = stream.url.trim()
        // Both checks must pass; any host verdict other than Safe rejects the stream.
        if (!StreamValidator.isHttps(url) || UrlSafety.checkHost(url) != UrlSafety.Verdict.Safe) return null
        // A malformed URL makes the URI constructor throw, and runCatching turns that into null,
        // so the method returns null instead of throwing. A null path becomes empty and matches no
        // extension.
        val path = runCatching { URI(url).path.orEmpty().lowercase(Locale.ROOT) }.getOrNull() ?: return null
        if (PAGE_EXTENSIONS.any { path.endsWith(it) }) return null
        // verified is passed through unchanged, and the MIME type comes from mimeFor, for example
        // HLS gives application/x-mpegURL.
        return PlaybackSource.MediaStream(
            url = url,
            kind = stream.kind,
            mimeType = mimeFor(stream.kind),
            sourcePageUrl = stream.sourcePageUrl,
            verified = verified,
        )
    }

    /** Whether [target] is an allowed route for [source]. */
    fun allows(source: PlaybackSource, target: PlayTarget): Boolean = when (source) {
        is PlaybackSource.WebPage -> target == PlayTarget.WEB_PLAYER
        is PlaybackSource.MediaStream -> target == PlayTarget.SILATV_PLAYER ||
            target == PlayTarget.EXTERNAL_PLAYER
    }

    /** The choices a [PagePlayback.OpenAction] can offer. */
    enum class Choice { SILATV_PLAYER, EXTERNAL_PLAYER, WEB_PLAYER, CANCEL }

    /** The choices offered for an action; CANCEL is always present. */
    fun options(action: PagePlayback.OpenAction): List<Choice> = when (action) {
        is PagePlayback.OpenAction.PlayProviderItem ->
            listOf(Choice.SILATV_PLAYER, Choice.EXTERNAL_PLAYER, Choice.WEB_PLAYER, Choice.CANCEL)
        is PagePlayback.OpenAction.Explain -> when (action.reason) {
            // These reasons still let the page itself play in the Web Player.
            PagePlayback.OpenAction.Reason.NO_AUTHORIZED_STREAM,
            PagePlayback.OpenAction.Reason.OWN_PLAYER_STREAM ->
                listOf(Choice.WEB_PLAYER, Choice.CANCEL)
            // Nothing is playable for these reasons, so only dismissal is offered.
            PagePlayback.OpenAction.Reason.DRM_PROTECTED,
            PagePlayback.OpenAction.Reason.ARCHIVE_NOT_AN_ITEM,
            PagePlayback.OpenAction.Reason.PROVIDER_NOT_AN_ITEM ->
                listOf(Choice.CANCEL)
        }
    }

    /**
     * Localized, explicit reasons for every choice [options] does NOT offer.
     */
    fun unavailableReasons(action: PagePlayback.OpenAction, turkish: Boolean): List<String> {
        // The reasons are derived from options, so both stay in step: each choice options omits
        // gets exactly one sentence, and CANCEL, never omitted, gets none.
        val offered = options(action)
        // PlayProviderItem yields a null reason and falls to the else text, but it offers every
        // choice, so the result is an empty list.
        val reason = (action as? PagePlayback.OpenAction.Explain)?.reason
        val drm = reason == PagePlayback.OpenAction.Reason.DRM_PROTECTED
        val base = when (reason) {
            PagePlayback.OpenAction.Reason.DRM_PROTECTED -> pick(turkish,
                "sayfa DRM korumalı; DRM aşılmaz",
                "the page is DRM-protected; DRM is not bypassed")
            PagePlayback.OpenAction.Reason.ARCHIVE_NOT_AN_ITEM,
            PagePlayback.OpenAction.Reason.PROVIDER_NOT_AN_ITEM -> pick(turkish,
                "bu sayfa tek bir video kaydı değil",
                "this page is not a single video item")
            else -> pick(turkish, "bu site için izinli doğrudan video akışı yok (yalnız web sayfası var)",
                "no permitted direct video stream for this site (only a web page)")
        }
        // Example: DRM_PROTECTED offers only CANCEL, giving three lines, two with the DRM base
        // text and the Web Player line with its own DRM text. NO_AUTHORIZED_STREAM offers
        // WEB_PLAYER and CANCEL, giving two lines with the else text.
        return buildList {
            if (Choice.SILATV_PLAYER !in offered)
                add(pick(turkish, "SilaTV Player kullanılamaz: ",
                    "SilaTV Player unavailable: ") + base + ".")
            if (Choice.EXTERNAL_PLAYER !in offered)
                add(pick(turkish, "Harici oynatıcı (VLC vb.) kullanılamaz: ",
                    "External player (VLC etc.) unavailable: ") + base + ".")
            // The Web Player line ignores base and uses its own wording; for the archive and
            // provider reasons it tells the user to open a video's own page.
            if (Choice.WEB_PLAYER !in offered) {
                add(pick(turkish, "Web Player kullanılamaz: ", "Web Player unavailable: ") +
                    (if (drm) pick(turkish,
                        "korumalı içerik izni verilmez, sayfanın oynatıcısı da oynatamaz.",
                        "protected-content permission is not granted, so the page's player cannot play either.")
                    else pick(turkish, "önce bir videonun kendi sayfasını açın.",
                        "open a video's own page first.")))
            }
        }
    }

    /** Localized sheet label for one choice. */
    fun label(choice: Choice, turkish: Boolean): String = when (choice) {
        // This label is the same in both languages.
        Choice.SILATV_PLAYER -> "\u25B6 SilaTV Player"
        Choice.EXTERNAL_PLAYER -> if (turkish) "\u2197 Harici oynatıcı" else "\u2197 External player"
        Choice.WEB_PLAYER -> if (turkish) "\uD83C\uDF10 Web Player'da izle" else "\uD83C\uDF10 Watch in Web Player"
        Choice.CANCEL -> if (turkish) "Vazgeç" else "Cancel"
    }

    /** The [PlayTarget] behind a non-CANCEL choice. */
    fun targetOf(choice: Choice): PlayTarget? = when (choice) {
        Choice.SILATV_PLAYER -> PlayTarget.SILATV_PLAYER
        Choice.EXTERNAL_PLAYER -> PlayTarget.EXTERNAL_PLAYER
        Choice.WEB_PLAYER -> PlayTarget.WEB_PLAYER
        // Null marks CANCEL, so a non-null result is always one of the three play targets.
        Choice.CANCEL -> null
    }

    /** What the decision was based on, for diagnosis. */
    data class Diagnosis(
        val host: String,
        val reason: PagePlayback.OpenAction.Reason?,
        val causes: List<String>,
        val logLine: String,
    )

    /**
     * Human, localized diagnosis of the open decision, plus a one-line
     * summary for the log.
     */
    fun diagnose(
        pageUrl: String?,
        seen: Set<StreamKind>,
        drmRequested: Boolean,
        turkish: Boolean,
    ): Diagnosis {
        /**
         * A null URL or an unresolvable host becomes "?", which then appears in the cause text and
         * the log.
         */
        val host = BrowserPolicy.hostOf(pageUrl ?: "") ?: "?"
        /**
         * The action is recomputed from the same inputs, so the diagnosed reason matches the
         * decision. Note the argument order puts turkish before drmRequested.
         */
        val action = PagePlayback.openAction(pageUrl, seen, turkish, drmRequested)
        val reason = (action as? PagePlayback.OpenAction.Explain)?.reason
        fun t(trText: String, enText: String) = if (turkish) trText else enText
        val providerPage = BrowserPolicy.providerPage(pageUrl)
        val isProviderHost = BrowserPolicy.isProviderHost(pageUrl)
        val causes = buildList {
            // Site-related causes are added only when the URL is not a recognised provider page;
            // the DRM cause is added independently.
            if (providerPage == null) {
                add(if (isProviderHost)
                    t("Bu sayfa izinli sağlayıcının tek bir video kaydı değil.",
                        "This page is not a single video item of a permitted provider.")
                else
                    t("$host için resmî API, sağlayıcı izni ya da lisans beyanı tanımlı değil (izinli: archive.org, framatube.org, images.nasa.gov, commons.wikimedia.org).",
                        "No official API, provider permission or licence statement is defined for $host (permitted: archive.org, framatube.org, images.nasa.gov, commons.wikimedia.org)."))
                // Kinds are sorted by ordinal so the text does not depend on set order, for
                // example {DASH, HLS} gives "HLS, DASH".
                add(if (seen.isEmpty())
                    t("Sayfada uygulamanın görebildiği bir akış isteği yok; video sitenin gömülü oynatıcısında çalışıyor.",
                        "No stream request visible to the app; the video runs in the site's embedded player.")
                else t(
                    "Sayfanın kendi oynatıcısı ${seen.sortedBy { it.ordinal }.joinToString(", ") { it.name }} akışı yüklüyor; bu akışın kullanım izni doğrulanamaz ve adresi alınmaz.",
                    "The page's own player loads a ${seen.sortedBy { it.ordinal }.joinToString(", ") { it.name }} stream; its usage permission cannot be verified and its address is not taken."))
            }
            if (drmRequested) add(
                t("Sayfa DRM korumalı oynatma istedi; DRM aşılmaz.",
                    "The page requested DRM-protected playback; DRM is not bypassed."))
        }
        /**
         * The log keys are Turkish whatever the turkish flag is. A null reason is logged as
         * SAĞLAYICI_KAYDI, a missing provider id as yok, and the kinds in list form such as [HLS,
         * MP4].
         */
        val log = "site=" + host + " karar=" + (reason ?: "SAĞLAYICI_KAYDI") +
            " sağlayıcıSayfası=" + (providerPage?.providerId ?: "yok") +
            " sağlayıcıAlanı=" + isProviderHost +
            " algılananTürler=" + seen.sortedBy { it.ordinal } + " drm=" + drmRequested
        return Diagnosis(host, reason, causes, log)
    }

    /**
     * Used by unavailableReasons; diagnose defines a local t that makes the same choice.
     */
    private fun pick(turkish: Boolean, trText: String, enText: String) =
        if (turkish) trText else enText
}
