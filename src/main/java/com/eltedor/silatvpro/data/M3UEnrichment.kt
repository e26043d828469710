/*
 * Pulls attributes out of raw M3U header and #EXTINF lines with regexes, and decides whether a
 * channel name is live, a movie or a series episode. normalizeTr folds Turkish letters to
 * lowercase ASCII so that group keywords and "bolum" match whatever the spelling. parseSeriesInfo
 * tries its patterns in a fixed order: an SxxEyy or NxM marker, then "Title | index", then a
 * Turkish "N bolum" suffix. buildSeries gathers channels that already carry a seriesName into
 * Series records.
 */
package com.eltedor.silatvpro.data

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import java.util.Locale

/** M3U dosyasından EPG URL'sini ve dizi alanlarını (season/episode) çıkarır. */
object M3UEnrichment {

    /**
     * Matches forms like "S01E05" or "s1 . e12"; group 1 is the season and group 2 the episode.
     */
    private val seasonEpisodeRegex = Regex("""(?i)\bS(\d{1,2})\s*[ ._-]?\s*E(\d{1,3})""")
    private val altSeasonEpisodeRegex = Regex("""(?i)\b(\d{1,2})x(\d{1,3})\b""")
    private val namedSeasonRegex = Regex("""(?i)(?:sezon|season)\s*[_ .-]?(\d{1,2})(?=\D|$)""")
    /**
     * Applied only to normalizeTr output, so "Bölüm" is seen as "bolum" and no case flag is
     * needed.
     */
    private val turkishEpisodeRegex = Regex("""(\d{1,3})\s*\.?\s*bolum""")
    private val yearParenRegex = Regex("""\((?:19|20)\d{2}\)""")
    private val yearBareRegex = Regex("""\b(?:19|20)\d{2}\b""")
    private val leadingIndexRegex = Regex("""^(\d{1,4})\b""")

    private val ratingAttrRegex = Regex("""rating="([\d.]+)"""")
    private val catchupSourceRegex = Regex("""catchup-source="([^"]*)"""")
    private val catchupAttrRegex = Regex("""catchup="([^"]*)"""")
    /**
     * Quotes are optional, so both catchup-days=7 and catchup-days="7" match.
     */
    private val catchupDaysRegex = Regex("""catchup-days="?(\d{1,3})"?""")
    private val epgUrlRegex = Regex("""(?i)(?:x-tvg-url|url-tvg)="([^"]*)"""")

    /**
     * 'İ' is replaced before lowercasing because Locale.ROOT turns it into 'i' plus a combining
     * dot; dotless 'ı' is then mapped to 'i'.
     */
    fun normalizeTr(text: String): String =
        text.replace('İ', 'I')
            .lowercase(Locale.ROOT)
            .replace('ı', 'i')
            .replace('ğ', 'g').replace('ü', 'u').replace('ş', 's').replace('ö', 'o').replace('ç', 'c')

    /** Başlık satırından EPG URL değerini çıkar. */
    fun extractEpgUrl(m3uContent: String): String? {
        // Only the first #EXTM3U line is searched; an absent line or a blank attribute gives null.
        val line = m3uContent.lineSequence().firstOrNull { it.trim().startsWith("#EXTM3U") } ?: return null
        return epgUrlRegex.find(line)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
    }

    fun extractCatchupUrl(rawExtinfLine: String): String? {
        val hasCatchup = catchupAttrRegex.containsMatchIn(rawExtinfLine)
        val source = catchupSourceRegex.find(rawExtinfLine)?.groupValues?.get(1)
        // The source is returned only when a catchup attribute is also present; its value is not
        // checked, so catchup="" still counts.
        return if (hasCatchup && !source.isNullOrBlank()) source else null
    }

    /**
     * Clamped to 1..30, e.g. "90" gives 30 and "0" gives 1.
     */
    fun extractCatchupDays(rawExtinfLine: String): Int? =
        catchupDaysRegex.find(rawExtinfLine)?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(1, 30)

    /**
     * Check order decides ties: a live group wins even over a rating, then any rating or an SxxEyy
     * or "(2019)" in the name means not live, and otherwise the group must contain no VOD keyword.
     */
    fun isLikelyLive(group: String, rating: Double?, name: String): Boolean {
        val g = normalizeTr(group)
        if (g.contains("canli") || g.contains("live")) return true
        if (rating != null) return false
        if (seasonEpisodeRegex.containsMatchIn(name) || yearParenRegex.containsMatchIn(name)) return false
        return vodKeywords.none { g.contains(it) }
    }

    fun extractRating(rawExtinfLine: String): Double? =
        ratingAttrRegex.find(rawExtinfLine)?.groupValues?.get(1)?.toDoubleOrNull()?.takeIf { it > 0.0 }

    /**
     * A parenthesised year wins, so "Film 2001 (1999)" gives 1999.
     */
    fun extractYear(name: String): Int? =
        (yearParenRegex.find(name)?.value ?: yearBareRegex.find(name)?.value)
            ?.filter { it.isDigit() }?.toIntOrNull()

    fun parseSeriesInfo(name: String, group: String): Triple<String, Int, Int>? {
        val normalizedGroup = normalizeTr(group)
        if (normalizedGroup.contains("canli") || normalizedGroup.contains("live")) return null
        val pipeIdx = name.indexOf('|')
        val seMatch = seasonEpisodeRegex.find(name)
            ?: altSeasonEpisodeRegex.find(name)?.takeIf { m ->
                !yearParenRegex.containsMatchIn(name) && !yearBareRegex.containsMatchIn(name) &&
                        name.substring(0, m.range.first).any { c -> c.isLetter() }
            }
        if (seMatch != null) {
            // A season word between the pipe and the marker overrides the marker: "Show | Sezon 3
            // S01E04" gives ("Show", 3, 4).
            val namedSeason = if (pipeIdx in 0 until seMatch.range.first) {
                namedSeasonRegex.find(name.substring(pipeIdx + 1, seMatch.range.first))
                    ?.groupValues?.get(1)?.toIntOrNull()
            } else null
            val season = namedSeason ?: seMatch.groupValues[1].toIntOrNull() ?: 1
            val episode = seMatch.groupValues[2].toIntOrNull() ?: 1
            val title = if (pipeIdx >= 0) name.substring(0, pipeIdx).trim()
            else name.substring(0, seMatch.range.first).trim().trim('-', '_', '.', ':', '|')
            // A blank title falls through to the later patterns.
            if (title.isNotBlank()) return Triple(title, season, episode)
        }
        // The pipe must not be the last character; "Show | 12 Final" gives ("Show", 1, 12).
        if (pipeIdx in 0 until name.length - 1) {
            val title = name.substring(0, pipeIdx).trim()
            val tail = name.substring(pipeIdx + 1).trim()
            val tailIdx = leadingIndexRegex.find(tail)
            if (title.isNotBlank() && tailIdx != null) {
                return Triple(title, 1, tailIdx.groupValues[1].toIntOrNull() ?: 1)
            }
        }
        // Any year in the name ends the search before the bolum fallback, so "Film 2020" gives
        // null.
        if (yearParenRegex.containsMatchIn(name) || yearBareRegex.containsMatchIn(name)) return null
        val bolum = turkishEpisodeRegex.find(normalizeTr(name))
        if (bolum != null) {
            // Offsets found in the normalized text are used on the original name, which holds
            // because normalizeTr keeps each character in place; "Kuruluş Osman 45. Bölüm" gives
            // ("Kuruluş Osman", 1, 45).
            val title = name.substring(0, bolum.range.first).trim().trim('-', '_', '.', ':', '|')
            val ep = bolum.groupValues[1].toIntOrNull() ?: 1
            if (title.isNotBlank() && title.any { it.isLetter() }) return Triple(title, 1, ep)
        }
        return null
    }

    fun buildSeries(channels: List<Channel>): List<Series> =
        channels.filter { it.seriesName != null }
            .groupBy { it.seriesName!! to it.group }
            .map { (key, eps) ->
                val (name, group) = key
                // Grouping by name and group makes the same title in two groups into two Series; a
                // missing season counts as 1 and a missing episode sorts first.
                Series(
                    name = name,
                    posterUrl = eps.firstOrNull { it.logo.isNotBlank() }?.logo.orEmpty(),
                    groupTitle = group,
                    seasons = eps.groupBy { it.season ?: 1 }
                        .mapValues { (_, ss) -> ss.sortedBy { it.episode ?: 0 } }
                )
            }
            .sortedBy { it.name }

    /**
     * Compared as substrings of the normalized group, so every entry is lowercase ASCII.
     */
    private val vodKeywords = listOf(
        "vod", "film", "movie", "dizi", "series", "sinema",
        "belgesel", "netflix", "disney", "serisi", "documentary",
        "aksiyon", "action", "animasyon", "animation", "dram", "drama",
        "komedi", "comedy", "korku", "horror", "gerilim", "thriller",
        "macera", "adventure", "savas", "war", "suc", "crime",
        "tarih", "history", "western", "polisiye", "romantik", "romance",
        "gizem", "mystery", "fantastik", "fantasy", "bilim kurgu", "sci-fi", "aile", "family",
        "biyografi", "biography", "muzikal", "musical"
    )
}
