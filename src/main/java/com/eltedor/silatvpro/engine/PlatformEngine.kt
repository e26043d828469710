package com.eltedor.silatvpro.engine

import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.player.YouTubeResolver

/**
 * Streaming platforms with wordmark, colors and keyword lists, and the
 * matching of channels against them.
 */
object PlatformEngine {

    /**
     * color and color2 are ARGB values, and every one listed here has alpha 0xFF.
     */
    data class Platform(val id: String, val wordmark: String,
                        val color: Long, val color2: Long,
                        val keywords: List<String>)

    /**
     * Platforms are not exclusive: one channel can match several of them, and counts() adds it to
     * each. The TOD keywords differ only in padding, which keywordRegex trims away, leaving "tod"
     * and "tod|".
     */
    val platforms = listOf(
        Platform("netflix", "NETFLIX", 0xFFE50914, 0xFFB0060F, listOf("netflix", "nflx")),
        Platform("disney", "Disney+", 0xFF0E2A6E, 0xFF1F6FEB, listOf("disney")),
        Platform("prime", "prime video", 0xFF0F2A46, 0xFF00A8E1,
            listOf("prime video", "primevideo", "amazon prime", "amazonprime")),
        Platform("hbomax", "HBO Max", 0xFF5A2AB0, 0xFF9B4DFF, listOf("hbo max", "hbomax", "hbo")),
        Platform("tabii", "tabii", 0xFF008C7A, 0xFF00D6B8, listOf("tabii")),
        Platform("tod", "TOD", 0xFF5B4BFF, 0xFF9B8CFF, listOf("tod ", " tod", "tod|", "beinconnect", "bein connect")),
        Platform("blutv", "BluTV", 0xFF0B63F6, 0xFF3A8DFF, listOf("blutv", "blu tv")),
        Platform("exxen", "EXXEN", 0xFF00B894, 0xFF00E0B8, listOf("exxen")),
        Platform("gain", "GAIN", 0xFFEA1846, 0xFFFF4D6D, listOf("gain")),
        Platform("appletv", "Apple TV+", 0xFF1A1A1E, 0xFF3A3A40, listOf("apple tv", "appletv")),
        Platform("hulu", "hulu", 0xFF13B368, 0xFF1CE783, listOf("hulu")),
        Platform("paramount", "Paramount+", 0xFF0064FF, 0xFF3A8DFF, listOf("paramount")),
        Platform("mubi", "MUBI", 0xFF06256B, 0xFF0A57C2, listOf("mubi")),
        Platform("crunchyroll", "Crunchyroll", 0xFFF47521, 0xFFFF9A4D, listOf("crunchyroll", "crunchy")),
        Platform("dmax", "DMAX", 0xFFB3140E, 0xFFED1C24, listOf("dmax")),
        Platform("youtube", "YouTube", 0xFFFF0000, 0xFFCC0000, listOf("youtube", "you tube")),
        Platform("tlc", "TLC", 0xFFD81E3F, 0xFFF4607A, listOf("tlc"))
    )

    // Pre-compiled word-boundary regexes per trimmed keyword. Unicode
    // letter/digit lookarounds are used instead of \b so non-ASCII letters
    // such as İ/Ü/Ş also count as word characters.
    private val keywordRegex: Map<String, Regex> by lazy {
        // Keys are trimmed and deduplicated, so "tod " and " tod" share one regex. Every lookup
        // must trim the keyword the same way.
        platforms.flatMap { it.keywords }
            .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            .associateWith { k -> Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(k) + "(?![\\p{L}\\p{N}])") }
    }

    /**
     * A keyword with no regex (blank, or not taken from [platforms]) never hits.
     */
    private fun keywordHit(hay: String, keywords: List<String>): Boolean =
        keywords.any { k -> keywordRegex[k.trim()]?.containsMatchIn(hay) == true }

    // Plain substring check before the regex: contains() is a necessary
    // precondition of containsMatchIn(), so the result equals keywordHit.
    private fun keywordHitFast(hay: String, keywords: List<String>): Boolean {
        for (raw in keywords) {
            val k = raw.trim()
            if (k.isEmpty()) continue
            if (!hay.contains(k)) continue     // cheap precheck
            // Only keywords taken from [platforms] have a regex, so any other keyword is skipped.
            val rx = keywordRegex[k] ?: continue
            if (rx.containsMatchIn(hay)) return true
        }
        return false
    }

    fun matches(channel: Channel, platform: Platform): Boolean {
        // This is the same padded haystack that buildIndex makes, and the lookarounds treat the
        // added spaces like string ends. Matching is case-sensitive, and every keyword is
        // lowercase.
        val hay = " " + M3UEnrichment.normalizeTr("${channel.name} ${channel.group}") + " "
        if (keywordHit(hay, platform.keywords)) return true
        // A YouTube URL matches the youtube platform even when the name and group carry no
        // keyword.
        if (platform.id == "youtube" && YouTubeResolver.isYouTubeUrl(channel.url)) return true
        return false
    }

    fun contentFor(channels: List<Channel>, platform: Platform) =
        channels.filter { matches(it, platform) }

    /** Number of matching channels per platform id. */
    fun counts(channels: List<Channel>): Map<String, Int> {
        val result = HashMap<String, Int>()
        // Every platform id is present, at 0 when nothing matches, including for an empty list.
        for (p in platforms) result[p.id] = 0
        for (c in channels) {
            val hay = " " + M3UEnrichment.normalizeTr("${c.name} ${c.group}") + " "
            val isYt = YouTubeResolver.isYouTubeUrl(c.url)
            for (p in platforms) {
                if (keywordHitFast(hay, p.keywords) ||
                    (p.id == "youtube" && isYt)) {
                    result[p.id] = (result[p.id] ?: 0) + 1
                }
            }
        }
        return result
    }

    /**
     * Parallel arrays: `hays[i]` is the TR-normalized " name group "
     * haystack with word boundary spaces; `yt[i]` tells whether the
     * channel URL is a YouTube URL. Built by buildIndex().
     */
    class MatchIndex(
        internal val hays: Array<String>,
        internal val yt: BooleanArray
    )

    /** Normalizes every channel once so the indexed variants can reuse it. */
    fun buildIndex(channels: List<Channel>): MatchIndex {
        /**
         * Entry i belongs to channels[i], so the index is valid only for this exact list and
         * order.
         */
        val hays = Array(channels.size) { i ->
            " " + M3UEnrichment.normalizeTr("${channels[i].name} ${channels[i].group}") + " "
        }
        val yt = BooleanArray(channels.size) { i -> YouTubeResolver.isYouTubeUrl(channels[i].url) }
        return MatchIndex(hays, yt)
    }

    /**
     * Indexed equivalent of matches(): keyword hit OR
     * (platform YouTube AND channel has a YouTube URL).
     */
    private fun matchesAt(index: MatchIndex, i: Int, platform: Platform): Boolean {
        if (keywordHit(index.hays[i], platform.keywords)) return true
        if (platform.id == "youtube" && index.yt[i]) return true
        return false
    }

    /**
     * [channels] must be the list the index was built from. A longer list throws
     * ArrayIndexOutOfBoundsException, and a reordered one pairs channels with the wrong haystacks.
     */
    fun contentFor(channels: List<Channel>,
                   index: MatchIndex, platform: Platform): List<Channel> =
        channels.filterIndexed { i, _ -> matchesAt(index, i, platform) }

    /** Indexed equivalent of counts(channels). */
    fun counts(index: MatchIndex): Map<String, Int> {
        val result = HashMap<String, Int>()
        for (p in platforms) result[p.id] = 0
        // Every indexed entry is counted, and yt has the same length when built by buildIndex.
        val n = index.hays.size
        for (i in 0 until n) {
            val hay = index.hays[i]
            val isYt = index.yt[i]
            for (p in platforms) {
                if (keywordHitFast(hay, p.keywords) ||
                    (p.id == "youtube" && isYt)) {
                    result[p.id] = (result[p.id] ?: 0) + 1
                }
            }
        }
        return result
    }
}
