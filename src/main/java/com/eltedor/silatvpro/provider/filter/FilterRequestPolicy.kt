package com.eltedor.silatvpro.provider.filter

import com.eltedor.silatvpro.provider.AdBlockDomains
import java.util.Locale

/**
 * Pure request classification and player-safe host policy.
 *
 * The never-block hosts come from [AdBlockDomains]; this layer adds the
 * player hosts in [PLAYER_SAFE].
 */
object FilterRequestPolicy {

    /** Hosts (and their subdomains) this policy never blocks. */
    val PLAYER_SAFE: Set<String> = setOf(
        "", "jwplayer.com", "jwplatform.com",
        "", "imasdk.googleapis.com", "videojs.com", "vjs.zencdn.net",
        "plyr.io", "fluidplayer.com", "flowplayer.com", "bitmovin.com",
        "hlsjs.video-dev.org", "dashjs.org",
    )

    /** Media file extensions (last path segment). */
    private val MEDIA_EXT = setOf(
        "m3u8", "m3u", "mpd", "ts", "m4s", "mp4", "m4v", "m4a", "mp3", "aac", "webm", "mkv", "mov",
        "avi", "flv", "f4v", "ogg", "ogv", "oga", "opus", "wav", "flac", "3gp", "wmv", "cmfv", "cmfa",
    )

    /** Path segments that mean "this is the stream" (hosted on non-stream hosts). */
    private val STREAM_PATH_SEGMENTS = setOf(
        "hls", "dash", "videoplayback", "manifest", "playlist.m3u8",
    )

    private val SCRIPT_EXT = setOf("js", "mjs")
    private val IMAGE_EXT = setOf("png", "jpg", "jpeg", "gif", "webp", "avif", "svg", "ico", "bmp")
    private val FONT_EXT = setOf("woff", "woff2", "ttf", "otf", "eot")
    private val DATA_EXT = setOf("json", "xml")

    /** A host that must never be blocked during playback. */
    fun isPlayerOrInfraHost(host: String): Boolean {
        val h = host.lowercase().trimEnd('.')
        for (safe in PLAYER_SAFE) {
            if (h == safe || h.endsWith(".$safe")) return true
        }
        for (bare in AdBlockDomains.NEVER_BLOCK_BARE) {
            if (h == bare || h.endsWith(".$bare")) return true
        }
        return false
    }

    /** Lowercase path extension without query/fragment, or "". */
    fun extension(url: String): String {
        val schemeEnd = url.indexOf("://")
        val pathStart = if (schemeEnd < 0) 0 else url.indexOf('/', schemeEnd + 3).let {
            if (it < 0) return ""
            it
        }
        var end = url.length
        url.indexOf('?', pathStart).let { if (it >= 0) end = it }
        url.indexOf('#', pathStart).let { if (it >= 0 && it < end) end = it }
        val seg = url.substring(pathStart, end)
        val slash = seg.lastIndexOf('/')
        val dot = seg.lastIndexOf('.')
        return if (dot > slash && dot != seg.length - 1) seg.substring(dot + 1).lowercase() else ""
    }

    /**
     * Classify a request from the main-frame flag, the Accept header and,
     * failing those, the URL extension.
     */
    fun inferType(url: String, isMainFrame: Boolean, accept: String?): Int {
        if (isMainFrame) return FilterTypes.DOCUMENT
        val a = accept?.trim()?.lowercase().orEmpty()
        when {
            a.startsWith("text/html") || a.startsWith("application/xhtml") -> return FilterTypes.SUBDOCUMENT
            a.startsWith("text/css") -> return FilterTypes.STYLESHEET
            a.startsWith("image/") -> return FilterTypes.IMAGE
            a.startsWith("video/") || a.startsWith("audio/") -> return FilterTypes.MEDIA
        }
        val ext = extension(url)
        return when {
            ext in SCRIPT_EXT -> FilterTypes.SCRIPT
            ext == "css" -> FilterTypes.STYLESHEET
            ext in IMAGE_EXT -> FilterTypes.IMAGE
            ext in FONT_EXT -> FilterTypes.FONT
            ext in MEDIA_EXT -> FilterTypes.MEDIA
            ext in DATA_EXT -> FilterTypes.XHR
            else -> FilterTypes.UNKNOWN
        }
    }

    /**
     * True when the request is, or plausibly serves, a stream / media
     * resource: by type, by extension, or by a path segment.
     */
    fun isStreamOrMedia(url: String, type: Int): Boolean {
        if (type == FilterTypes.MEDIA) return true
        if (extension(url) in MEDIA_EXT) return true
        val schemeEnd = url.indexOf("://")
        val pathStart = if (schemeEnd < 0) 0 else url.indexOf('/', schemeEnd + 3).let {
            if (it < 0) return false
            it
        }
        val query = url.indexOf('?', pathStart)
        val segs = url.substring(pathStart, if (query < 0) url.length else query).lowercase()
        return segs.split('/').any { it in STREAM_PATH_SEGMENTS }
    }

    /**
     * Returns true for a domain-wide network rule (`||host^`, optionally an
     * `@@` exception or with options), false for anything more specific.
     */
    fun isDomainWideRule(ruleText: String?): Boolean {
        ruleText ?: return false
        val body = if (ruleText.startsWith("(")) ruleText.substringAfter(") ") else ruleText
        val net = if (body.startsWith("@@")) body.substring(2) else body
        val pat = net.substringBefore('$')
        if (!pat.startsWith("||")) return false
        val host = pat.substring(2).removeSuffix("|").removeSuffix("^")
        return host.isNotEmpty() && host.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '*' || it == '_' }
    }
}
