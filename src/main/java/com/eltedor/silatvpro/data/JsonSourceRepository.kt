/*
 * Downloads a JSON document over HTTP and streams it into one flat list of Channel entries that
 * covers live channels, movies and series episodes. load opens the connection on the IO dispatcher
 * and hands a JsonReader to parseRoot, which sends each top-level key to a section parser. Every
 * section parser appends to the same list, so the result follows the order of the sections in the
 * document. Each record parser collects fields in any order into local variables and builds a
 * Channel only after the object closes, dropping records that lack a title or a playable URL. The
 * helpers consume values of the wrong type and return empty or null, so one odd field does not end
 * the parse.
 */
package com.eltedor.silatvpro.data

import android.util.JsonReader
import android.util.JsonToken
import com.eltedor.silatvpro.model.Channel
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hem yayın hem VOD sunan JSON kaynaklarını parse eder.
 *
 * Tek JSON kökü birden fazla listeyi taşıyabilir:
 *   root = { "movies": [...], "live_channels": [...], "series": [...] }
 * Aşağıdaki alan adları desteklenir:
 *   movies             → Filmler
 *   live_channels      → Canlı TV / yayınlar
 *   series / episodes  → Diziler ve bölümleri
 */
object JsonSourceRepository {

    /**
     * Holds the combined list; entries from different sections are told apart only by isLive and
     * the series fields.
     */
    data class Result(
        val channels: List<Channel>,
    )

    /**
     * Both the connect and the streaming parse block, so everything runs on Dispatchers.IO. I/O
     * and JSON syntax exceptions reach the caller, but the finally block still disconnects. The
     * URL is trimmed first, so stray whitespace around a stored address does not break URL
     * parsing.
     */
    suspend fun load(url: String): Result = withContext(Dispatchers.IO) {
        val connection = (URL(url.trim()).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect, and 30 s for each read rather than
            // for the whole download.
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "SilaTVPRO/4.1.1 (Android; JSON Source)")
        }

        try {
            // The 65536-char buffer keeps JsonReader from making many small reads on the socket
            // stream, and use closes the whole reader chain, including the input stream.
            JsonReader(
                BufferedReader(
                    InputStreamReader(connection.inputStream, Charsets.UTF_8),
                    65536
                )
            ).use { reader ->
                parseRoot(reader)
            }
        } finally {
            // runCatching stops a failing disconnect from replacing the result or exception of the
            // try block.
            runCatching { connection.disconnect() }
        }
    }

    private fun parseRoot(reader: JsonReader): Result {
        // The capacity only presizes the backing array to avoid repeated growth on large catalogs;
        // the list can still grow past it.
        val channels = ArrayList<Channel>(19000)
        reader.beginObject()
        // Unknown root keys are skipped whole, and a section key that appears twice is parsed
        // twice, appending both times.
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "live_channels" -> parseLiveChannels(reader, channels)
                "movies"        -> parseMovies(reader, channels)
                "series"        -> parseSeries(reader, channels)
                else            -> reader.skipValue()
            }
        }
        reader.endObject()
        return Result(channels)
    }

    // ─── Canlı TV ─────────────────────────────────────────────────────────────

    private fun parseLiveChannels(reader: JsonReader, out: MutableList<Channel>) {
        // A non-array value such as null or an object is consumed and ignored, so the reader stays
        // on the next root key.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return }
        reader.beginArray()
        while (reader.hasNext()) {
            // Every array element must be an object; beginObject throws on anything else.
            reader.beginObject()
            // Defaults are reset for each record, so no field carries over from the previous
            // channel.
            var title = ""
            var category = ""
            var logoUrl = ""
            var streamUrl = ""
            var altUrl = ""
            var referer: String? = null
            var userAgent: String? = null
            var headers: Map<String, String>? = null
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "name"                   -> title    = nextString(reader)
                    "category_name"          -> category = nextString(reader)
                    "logo_url"               -> logoUrl  = nextString(reader)
                    "stream_url"             -> streamUrl = nextString(reader)
                    "alternative_stream_urls"-> altUrl  = nextFirstArrayString(reader)
                    "referer"                -> referer  = nextNullableString(reader)
                    "user_agent"             -> userAgent = nextNullableString(reader)
                    "headers"                -> headers  = nextHeaders(reader)
                    else                     -> reader.skipValue()
                }
            }
            reader.endObject()
            // stream_url wins, and the alternative is used only when stream_url is missing or
            // blank. For example, stream_url "" with alternatives ["", "b"] resolves to b.
            val resolvedUrl = streamUrl.ifBlank { altUrl }
            // The skip happens after endObject, so a dropped record still leaves the reader
            // balanced.
            if (title.isBlank() || resolvedUrl.isBlank()) continue
            // In mergeHeaders, explicit referer and user_agent values override same-named keys
            // that come from the headers object.
            out += Channel(
                name       = title,
                group      = category,
                url        = resolvedUrl,
                logo       = logoUrl,
                isLive     = true,
                httpHeaders = mergeHeaders(headers, referer, userAgent),
            )
        }
        reader.endArray()
    }

    // ─── Filmler ──────────────────────────────────────────────────────────────

    private fun parseMovies(reader: JsonReader, out: MutableList<Channel>) {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return }
        reader.beginArray()
        while (reader.hasNext()) {
            reader.beginObject()
            var title     = ""
            var category  = ""
            var posterUrl = ""
            var streamUrl = ""
            var altUrl    = ""
            var year: Int?    = null
            var rating: Double? = null
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "title"                  -> title     = nextString(reader)
                    "category_name"          -> category  = nextString(reader)
                    "poster_url"             -> posterUrl = nextString(reader)
                    "image_url"              -> if (posterUrl.isBlank()) posterUrl = nextString(reader) else reader.skipValue()
                    "stream_url"             -> streamUrl = nextString(reader)
                    "alternative_stream_urls"-> altUrl    = nextFirstArrayString(reader)
                    "year"                   -> year      = nextNullableInt(reader)
                    "rating"                 -> rating    = nextNullableDouble(reader)
                    else                     -> reader.skipValue()
                }
            }
            reader.endObject()
            val resolvedUrl = streamUrl.ifBlank { altUrl }
            if (title.isBlank() || resolvedUrl.isBlank()) continue
            out += Channel(
                name       = title,
                group      = category,
                url        = resolvedUrl,
                logo       = posterUrl,
                isLive     = false,
                rating     = rating,
                year       = year,
            )
        }
        reader.endArray()
    }

    // ─── Diziler ──────────────────────────────────────────────────────────────
    //
    // Dizi alanları soldan sağa okunur; episodes dizisi görüldüğünde bölümler
    // o ana kadar okunmuş dizi bilgileriyle eklenir.

    private fun parseSeries(reader: JsonReader, out: MutableList<Channel>) {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return }
        reader.beginArray()
        while (reader.hasNext()) {
            reader.beginObject()
            var seriesTitle  = ""
            var seriesCat    = ""
            var platformName = ""
            var posterUrl    = ""
            var rating: Double? = null
            var year: Int?    = null
            // Among year, season_year and sort_year, the first non-null value read is kept and
            // later ones are ignored.
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "title"          -> seriesTitle  = nextString(reader)
                    "platform_name"  -> platformName = nextString(reader)
                    "category_name"  -> seriesCat    = nextString(reader)
                    "poster_url"     -> posterUrl    = nextString(reader)
                    "image_url"      -> if (posterUrl.isBlank()) posterUrl = nextString(reader) else reader.skipValue()
                    "rating"         -> rating       = nextNullableDouble(reader)
                    "year", "season_year", "sort_year" -> { val y = nextNullableInt(reader); if (y != null && year == null) year = y }
                    "episodes"       -> {
                        // Episodes receive only the series fields read so far. A title, platform,
                        // category, poster, rating or year placed after the episodes key is not
                        // applied to them.
                        parseEpisodes(reader, out, seriesTitle, platformName, seriesCat, posterUrl, rating, year)
                    }
                    else             -> reader.skipValue()
                }
            }
            // No entry is added for the series itself; only its episodes become entries.
            reader.endObject()
        }
        reader.endArray()
    }

    /** episodes dizisini parse eder ve her bölümü ayrı bir kayıt olarak ekler. */
    private fun parseEpisodes(
        reader: JsonReader,
        out: MutableList<Channel>,
        seriesTitle: String,
        platformName: String,
        seriesCat: String,
        seriesPoster: String,
        seriesRating: Double?,
        seriesYear: Int?,
    ) {
        // episodes bir dizi değilse (string, null, tek obje) atla
        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return }
        reader.beginArray()
        while (reader.hasNext()) {
            reader.beginObject()
            var episodeTitle    = ""
            var episodeAltUrl   = ""
            // The series poster is the starting value, so an episode without a non-blank image_url
            // inherits it.
            var episodeImage    = seriesPoster
            var streamUrl       = ""
            // A missing or null season_number counts as season 1, and a missing episode_number
            // counts as 0.
            var season  = 1
            var episode = 0
            var userAgent: String? = null
            var headers: Map<String, String>? = null
            // If headers {"Referer":"x"} follows referer "y", the result keeps x, because a later
            // headers object is layered over the accumulated map. A referer folds in only the
            // user_agent read before it.
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "season_number"          -> season        = nextNullableInt(reader) ?: 1
                    "episode_number"         -> episode       = nextNullableInt(reader) ?: 0
                    "title"                  -> episodeTitle  = nextString(reader)
                    "stream_url"             -> streamUrl     = nextString(reader)
                    "alternative_stream_urls"-> episodeAltUrl = nextFirstArrayString(reader)
                    "image_url"              -> { val i = nextString(reader); if (i.isNotBlank()) episodeImage = i }
                    // Başlıklar ve referer okundukları sırayla birleştirilir
                    "referer"                -> headers   = mergeHeaders(headers, nextNullableString(reader), userAgent)
                    "user_agent"             -> userAgent = nextNullableString(reader)
                    "headers"                -> headers   = mergeHeaders(headers, headers = nextHeaders(reader))
                    else                     -> reader.skipValue()
                }
            }
            reader.endObject()

            val resolvedUrl = streamUrl.ifBlank { episodeAltUrl }
            // Validity depends on the series title, not the episode title; an untitled episode
            // gets a generated name instead.
            if (seriesTitle.isBlank() || resolvedUrl.isBlank()) continue

            // Platform and category become one group label, with blanks dropped and equal trimmed
            // values collapsed. For example, "A" and "A" give "A", while "A" and "B" give "A | B".
            val normalizedCategory = listOf(platformName.trim(), seriesCat.trim())
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" | ")

            out += Channel(
                name          = episodeTitle.ifBlank { "$seriesTitle S${season}E${episode}" },
                group         = normalizedCategory,
                url           = resolvedUrl,
                logo          = episodeImage,
                isLive        = false,
                rating        = seriesRating,
                year          = seriesYear,
                seriesName    = seriesTitle,
                season        = season,
                episode       = episode,
                httpHeaders   = mergeHeaders(headers, userAgent = userAgent),
            )
        }
        reader.endArray()
    }

    // ─── Yardımcılar ──────────────────────────────────────────────────────────

    /** Bir JSON değerini String olarak güvenli oku. NULL için "" döner, sayı / bool
     *  metin olarak okunur; aksi halde (object, array) skip eder ve "" döner. */
    private fun nextString(reader: JsonReader): String {
        // A NUMBER token comes back as its literal text, so 2020 becomes "2020".
        return when (reader.peek()) {
            JsonToken.NULL    -> { reader.nextNull(); "" }
            JsonToken.STRING,
            JsonToken.NUMBER,
            JsonToken.BOOLEAN -> reader.nextString()
            else              -> { reader.skipValue(); "" }
        }
    }

    /**
     * Blank or whitespace-only text becomes null as well as JSON null, so callers need only one
     * null check.
     */
    private fun nextNullableString(reader: JsonReader): String? {
        val value = nextString(reader)
        return value.ifBlank { null }
    }

    private fun nextNullableInt(reader: JsonReader): Int? {
        if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return null }
        // Objects, arrays and booleans are consumed and yield null.
        if (reader.peek() != JsonToken.NUMBER && reader.peek() != JsonToken.STRING) { reader.skipValue(); return null }
        // runCatching ile: NUMBER değilse veya sayı sığmıyorsa String olarak sayar
        return runCatching { reader.nextInt() }
            .getOrElse { runCatching { reader.nextString().toDouble().toInt() }.getOrNull() }
    }

    private fun nextNullableDouble(reader: JsonReader): Double? {
        if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return null }
        if (reader.peek() != JsonToken.NUMBER && reader.peek() != JsonToken.STRING) { reader.skipValue(); return null }
        // Numeric strings such as "8.4" are accepted as well; text that cannot be parsed yields
        // null and leaves the record otherwise intact.
        return runCatching { reader.nextDouble() }
            .getOrElse { runCatching { reader.nextString().toDouble() }.getOrNull() }
    }

    /** JSON dizisinden ilk dolu String'i döner. Tip uyuşmazlığında güvenli skip. */
    private fun nextFirstArrayString(reader: JsonReader): String {
        // The whole array is consumed even after a match, so the reader ends past it. For example,
        // [null, "", "u1", "u2"] returns u1.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return "" }
        var first = ""
        reader.beginArray()
        while (reader.hasNext()) {
            val v = nextString(reader)   // güvenli — NULL / obje durumunda crash etmez
            if (first.isBlank() && v.isNotBlank()) first = v
        }
        reader.endArray()
        return first
    }

    /**
     * Entries with a blank key or value are dropped, and that includes null, object and array
     * values. A repeated key replaces the earlier value, and an object with nothing kept returns
     * null.
     */
    private fun nextHeaders(reader: JsonReader): Map<String, String>? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); return null }
        val map = linkedMapOf<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            val key   = reader.nextName()
            val value = nextString(reader)
            if (key.isNotBlank() && value.isNotBlank()) map[key] = value
        }
        reader.endObject()
        return map.takeIf { it.isNotEmpty() }
    }

    /**
     * Precedence from lowest to highest is base, headers, referer, userAgent, and a blank referer
     * or userAgent leaves existing keys untouched. For example, base {Referer: a} with referer b
     * gives {Referer: b}. When nothing is set the result is null rather than an empty map.
     */
    private fun mergeHeaders(
        base: Map<String, String>?,
        referer: String? = null,
        userAgent: String? = null,
        headers: Map<String, String>? = null,
    ): Map<String, String>? {
        if (base.isNullOrEmpty() && referer.isNullOrBlank() && userAgent.isNullOrBlank() && headers.isNullOrEmpty()) return null
        // The linked map keeps insertion order, and an overwritten key keeps its first position.
        val merged = linkedMapOf<String, String>()
        base?.let { merged += it }
        headers?.let { merged += it }
        if (!referer.isNullOrBlank())   merged["Referer"]    = referer
        if (!userAgent.isNullOrBlank()) merged["User-Agent"] = userAgent
        return merged.takeIf { it.isNotEmpty() }
    }
}
