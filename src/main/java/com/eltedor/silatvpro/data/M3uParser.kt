/*
 * Reads an M3U playlist line by line into Channel objects, together with the first #EXTM3U header
 * line. An #EXTINF line sets the current name, group, logo and tvg-id and clears the per-entry
 * HTTP options. Any #EXTVLCOPT lines that follow fill in those options. The next line starting
 * with "http" or "acestream" emits a channel from this state, enriched through M3UEnrichment and
 * AceStreamResolver. The state is not cleared after a channel is emitted, so a URL line with no
 * new #EXTINF reuses the previous entry's metadata. Lines matching none of these prefixes are
 * ignored.
 */
package com.eltedor.silatvpro.data

import com.eltedor.silatvpro.model.Channel
import java.io.BufferedReader

object M3uParser {
    data class ParseResult(val channels: List<Channel>, val headerLine: String)

    fun parse(reader: BufferedReader): ParseResult {
        val channels = ArrayList<Channel>(4096)
        /**
         * Holds the deduplication key of every channel added so far during this parse.
         */
        val seen = HashSet<String>(8192)
        var currentInfo = ""
        var currentName = ""
        var currentGroup = ""
        var currentLogo = ""
        var currentTvgId = ""
        var currentUserAgent = ""
        var currentReferer = ""
        var currentOrigin = ""
        var header = ""
        /**
         * Each regex captures the first quoted value of its attribute and stops at the next double
         * quote.
         */
        val groupRegex = Regex("group-title=\"([^\"]*)\"")
        val logoRegex = Regex("tvg-logo=\"([^\"]*)\"")
        val idRegex = Regex("tvg-id=\"([^\"]*)\"")

        reader.forEachLine { line ->
            when {
                line.startsWith("#EXTINF") -> {
                    currentInfo = line
                    // With no comma outside quotes, the whole #EXTINF line is used as the
                    // name.
                    currentName = titleOf(line)
                    // A missing attribute gives an empty string.
                    currentGroup = groupRegex.find(line)?.groupValues?.get(1).orEmpty()
                    currentLogo = logoRegex.find(line)?.groupValues?.get(1).orEmpty()
                    currentTvgId = idRegex.find(line)?.groupValues?.get(1).orEmpty()
                    // These are reset so that options from one entry do not carry over to the
                    // next.
                    currentUserAgent = ""
                    currentReferer = ""
                    currentOrigin = ""
                }
                // #EXTVLCOPT:http-user-agent=, http-referrer=, http-origin= seçenekleri okunur.
                line.startsWith("#EXTVLCOPT") -> {
                    // For example, "#EXTVLCOPT:http-user-agent=Foo/1.0" gives the key
                    // "http-user-agent" and the value "Foo/1.0". The split happens only at the
                    // first '=', so values that contain '=' stay whole.
                    val option = line.substringAfter(':', "").trim()
                    val optionKey = option.substringBefore('=').trim().lowercase()
                    val optionValue = option.substringAfter('=', "").trim()
                    // Keys are matched without regard to case, and a later option with the same
                    // key overrides an earlier one.
                    if (optionValue.isNotEmpty()) when (optionKey) {
                        "http-user-agent" -> currentUserAgent = optionValue
                        // Hem "referer" hem "referrer" yazımı kabul edilir.
                        "http-referrer", "http-referer" -> currentReferer = optionValue
                        "http-origin" -> currentOrigin = optionValue
                    }
                }

                // The "http" prefix also covers "https" lines.
                line.startsWith("http") || line.startsWith("acestream") -> {
                    // Aynı ad + grup + URL birden fazla satırda varsa yalnız ilkini al.
                    val dedupeKey = "$currentName\n$currentGroup\n$line"
                    if (!seen.add(dedupeKey)) return@forEachLine

                    val rating = M3UEnrichment.extractRating(currentInfo)
                    val isLive = M3UEnrichment.isLikelyLive(currentGroup, rating, currentName)
                    val series = M3UEnrichment.parseSeriesInfo(currentName, currentGroup)
                    val isAce = AceStreamResolver.isAceStreamUrl(line)
                    val catchupUrl = M3UEnrichment.extractCatchupUrl(currentInfo)
                    val catchupDays = M3UEnrichment.extractCatchupDays(currentInfo)
                    // Hiç header yoksa headers=null bırak.
                    val clientHeaders = if (currentUserAgent.isNotEmpty() || currentReferer.isNotEmpty() || currentOrigin.isNotEmpty()) {
                        buildMap<String, String>(3) {
                            if (currentUserAgent.isNotEmpty()) put("User-Agent", currentUserAgent)
                            if (currentReferer.isNotEmpty()) put("Referer", currentReferer)
                            if (currentOrigin.isNotEmpty()) put("Origin", currentOrigin)
                        }
                    } else null

                    // The stored URL is the resolved form, while isAce was computed from the raw
                    // line.
                    channels.add(Channel(
                        currentName, currentGroup, AceStreamResolver.resolve(line), currentLogo, currentTvgId,
                        rating, M3UEnrichment.extractYear(currentName),
                        series?.first, series?.second, series?.third, isLive,
                        isAceStream = isAce, catchupUrl = catchupUrl, catchupDays = catchupDays,
                        httpHeaders = clientHeaders,
                    ))
                }

                // If no #EXTM3U line appears, the header stays empty.
                header.isEmpty() && line.startsWith("#EXTM3U") -> header = line
            }
        }
        return ParseResult(channels, header)

    }

    /**
     * Returns the text after the first comma outside double quotes, untrimmed. For example,
     * #EXTINF:-1 tvg-name="A, B",News gives "News". An unbalanced quote hides every later comma.
     */
    internal fun titleOf(line: String): String {
        var inQuotes = false
        for (i in line.indices) {
            when (line[i]) {
                '"' -> inQuotes = !inQuotes
                ',' -> if (!inQuotes) return line.substring(i + 1)
            }
        }
        return line
    }
}
