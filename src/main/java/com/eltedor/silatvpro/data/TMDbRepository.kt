package com.eltedor.silatvpro.data

import com.eltedor.silatvpro.model.MovieInfo
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * TMDb data layer routed through a proxy at [BASE_URL].
 *
 *  - The app only talks to the proxy, never to TMDb directly.
 *  - Changing the URL below is all that's needed to point the app at a
 *    different proxy.
 */
object TMDbRepository {

    // Proxy base URL. Leaving it blank disables enrichment entirely (fails
    // silently).
    private const val BASE_URL = "https://tmdb-proxy.example"

    /**
     * startsWith("http") also accepts https URLs.
     */
    fun isConfigured(): Boolean =
        BASE_URL.isNotBlank() && BASE_URL.startsWith("http")

    private const val IMAGE_BASE = "https://image.tmdb.org/t/p/w500"
    private const val BACKDROP_BASE = "https://image.tmdb.org/t/p/w780"

    /**
     * Synchronized because calls run on the IO dispatcher and may overlap. Values may be null for
     * cached misses.
     */
    private val cache: MutableMap<String, MovieInfo?> = Collections.synchronizedMap(LinkedHashMap())

    suspend fun findMovieInfo(rawTitle: String, isSeries: Boolean, withExtras: Boolean = false): MovieInfo? =
        withContext(Dispatchers.IO) {
            if (!isConfigured()) return@withContext null
            val title = cleanTitle(rawTitle)
            if (title.isBlank()) return@withContext null

            // withExtras is part of the key because an extras lookup fills runtime, credits,
            // country and companies, which a plain lookup leaves null.
            val key = "$isSeries:$withExtras:$title"
            // A cached miss is stored as null, so containsKey rather than cache[key] tells a
            // cached miss apart from an uncached title. A failed lookup is therefore not searched
            // again for the same key.
            if (cache.containsKey(key)) return@withContext cache[key]

            // Strategy 1: full cleaned title
            var result = searchOnce(title, isSeries, withExtras)

            // Strategy 2: first 2-3 words fallback
            if (result == null) {
                // Keeps at most the first three words, e.g. "The Lord of the Rings" becomes "The
                // Lord of". cleanTitle leaves single spaces, so this differs from title only when
                // title has more than three words.
                val shortTitle = title.split(" ").filter { it.isNotBlank() }.take(3).joinToString(" ")
                if (shortTitle.isNotBlank() && shortTitle != title) {
                    result = searchOnce(shortTitle, isSeries, withExtras)
                }
            }

            // Null results are stored too. This includes results where every request failed.
            cache[key] = result
            result
        }

    private fun searchOnce(query: String, isSeries: Boolean, withExtras: Boolean = false): MovieInfo? {
        return try {
            // Form encoding turns spaces into '+'.
            val encoded = URLEncoder.encode(query, "UTF-8")
            val url = "$BASE_URL/search?query=$encoded&series=$isSeries"
            val json = fetchJson(url) ?: return null
            val results = json.optJSONArray("results") ?: return null
            if (results.length() == 0) return null

            val first = results.getJSONObject(0)
            val id = first.optInt("id", 0)
            val overview = first.optString("overview").takeIf { it.isNotBlank() }
            // Movies carry release_date and series carry first_air_date. Both are stored whole as
            // year.
            val releaseDate = first.optString("release_date").takeIf { it.isNotBlank() }
                ?: first.optString("first_air_date").takeIf { it.isNotBlank() }
            val posterPath = first.optString("poster_path").takeIf { it.isNotBlank() }
            val backdropPath = first.optString("backdrop_path").takeIf { it.isNotBlank() }
            // Movies carry "title" and series carry "name". If both are blank, the query itself is
            // used.
            val title = first.optString("title").ifBlank { first.optString("name") }.ifBlank { query }

            // Look up a YouTube trailer URL for the matched id.
            val video = if (id > 0) findTrailerUrl(id, isSeries) else null

            // Stats available straight from the search payload: rating, and
            // genres as ids (translated via the static tables below).
            var rating: Double? = first.optDouble("vote_average", 0.0).takeIf { it > 0 }
            var genres: String? = genreNamesFromIds(first.optJSONArray("genre_ids"), isSeries)
            // Map the ISO 639-1 "original_language" code to a Turkish display
            // name (no extra request).
            val language = languageName(first.optString("original_language").takeIf { it.isNotBlank() })
            var country: String? = null   // production countries
            var companies: String? = null   // production companies
            var runtime: Int? = null
            var castCount: Int? = null
            var director: String? = null
            var topCast: String? = null

            // Optional details + credits enrichment (extra requests). Failures
            // are swallowed and the search-level info is still returned.
            if (withExtras && id > 0) {
                // If details fail, the search-level fields are kept unchanged.
                fetchDetails(id, isSeries)?.let { d ->
                    runtime = d.runtime
                    // Genres and rating from the search payload take priority. Details only fill
                    // them when the search gave none. Runtime, country and companies come only from
                    // details.
                    if (genres == null) genres = d.genres
                    if (rating == null) rating = d.rating
                    country = d.country
                    companies = d.companies
                }
                fetchCredits(id, isSeries)?.let { c ->
                    castCount = c.castCount
                    director = c.director
                    topCast = c.topCast
                }
            }

            MovieInfo(
                title = title,
                overview = overview,
                releaseDate = releaseDate,
                posterUrl = posterPath?.let { "$IMAGE_BASE$it" },
                trailerUrl = video,
                rating = rating,
                runtimeMinutes = runtime,
                genres = genres,
                castCount = castCount,
                tmdbId = id.takeIf { it > 0 },
                backdropUrl = backdropPath?.let { "$BACKDROP_BASE$it" },
                director = director,
                topCast = topCast,
                productionCountry = country,
                originalLanguage = language,
                productionCompanies = companies
            )
        } catch (e: Exception) {
            // Any failure counts as no match, so findMovieInfo may go on to the short-title search
            // and then caches the outcome.
            null
        }
    }

    // Parsed subset of a details response.
    private data class Details(
        val runtime: Int?,
        val genres: String?,
        val rating: Double?,
        val country: String?,
        val companies: String?
    )

    /** Details (genres + production_countries + production_companies +
     * runtime + rating) from the proxy's /details route, falling back to the
     * direct path under the same base. */
    private fun fetchDetails(id: Int, isSeries: Boolean): Details? {
        if (id <= 0) return null
        return try {
            val type = if (isSeries) "tv" else "movie"
            val url = "$BASE_URL/details?id=$id&series=$isSeries"
            val json = fetchJsonAny(url, "$BASE_URL/$type/$id") ?: return null

            val runtime = if (isSeries) {
                val arr = json.optJSONArray("episode_run_time")
                // Series use the first episode_run_time value. A missing value, an empty array or
                // 0 gives null.
                val v = arr?.let { if (it.length() > 0) it.optInt(0, 0) else 0 } ?: 0
                if (v > 0) v else null
            } else json.optInt("runtime", 0).takeIf { it > 0 }

            val genres = json.optJSONArray("genres")
                ?.takeIf { it.length() > 0 }
                ?.let { arr ->
                    (0 until arr.length())
                        .mapNotNull { arr.optJSONObject(it)?.optString("name")?.takeIf { s -> s.isNotBlank() } }
                        .take(3).joinToString(", ").takeIf { s -> s.isNotBlank() }
                }

            // A vote_average of 0 or a missing one is treated as unrated.
            val rating = json.optDouble("vote_average", 0.0).takeIf { it > 0 }

            val country = countryNames(json.optJSONArray("production_countries"))
            val companies = companyNames(json.optJSONArray("production_companies"))

            Details(runtime = runtime, genres = genres, rating = rating, country = country, companies = companies)
        } catch (e: Exception) {
            null
        }
    }

    private data class Credits(val castCount: Int?, val director: String?, val topCast: String?)

    private fun fetchCredits(id: Int, isSeries: Boolean): Credits? {
        if (id <= 0) return null
        return try {
            val type = if (isSeries) "tv" else "movie"
            // Proxy /credits route first, then the direct path under the same base.
            val json = fetchJsonAny("$BASE_URL/credits?id=$id&series=$isSeries", "$BASE_URL/$type/$id/credits") ?: return null
            val castArr = json.optJSONArray("cast")
            // Counts every cast entry, including ones without a name. topCast keeps only the first
            // five named entries.
            val castCount = castArr?.length()?.takeIf { it > 0 }
            val cast = castArr
                ?.takeIf { it.length() > 0 }
                ?.let { arr ->
                    (0 until arr.length())
                        .mapNotNull { arr.optJSONObject(it)?.optString("name")?.takeIf { s -> s.isNotBlank() } }
                        .take(5).joinToString(", ").takeIf { s -> s.isNotBlank() }
                }
            val crewArr = json.optJSONArray("crew")
            val director = crewArr
                ?.takeIf { it.length() > 0 }
                ?.let { arr ->
                    (0 until arr.length())
                        .mapNotNull { arr.optJSONObject(it)?.takeIf { o -> o.optString("job") == "Director" } }
                        .mapNotNull { it.optString("name").takeIf { s -> s.isNotBlank() } }
                        .distinct().take(2).joinToString(", ").takeIf { it.isNotBlank() }
                }
            Credits(castCount = castCount, director = director, topCast = cast)
        } catch (e: Exception) {
            null
        }
    }

    // ISO 639-1 code → Turkish human display name ("en" → "İngilizce", etc).
    // Locale.getDisplayLanguage(tr) gives us the Java built-in answer; if it
    // can't name the code we just return the raw code so the line still shows
    // *something*. Returns null when the input itself is null/blank.
    private fun languageName(code: String?): String? {
        if (code.isNullOrBlank()) return null
        return try {
            val loc = Locale(code)
            // Locale returns the code itself when it has no name for it. The equality check below
            // relies on that.
            val display = loc.getDisplayLanguage(Locale("tr"))
            // If the locale didn't recognise the code it returns the bare
            // value, so the result equals the input — fall through to bare.
            if (display.isNotBlank() && !display.equals(code, ignoreCase = true)) display
                .replaceFirstChar { c -> c.uppercase() }
            else code
        } catch (e: Exception) {
            code
        }
    }

    // Country code → "Türkiye", "Hindistan", etc. Java's Locale has the full
    // table; we pass the target language so the result is in Turkish. Falls
    // back to the entry's "name" field. Returns null when nothing useful was
    // given.
    private fun countryNames(arr: org.json.JSONArray?): String? {
        if (arr == null || arr.length() == 0) return null
        return (0 until arr.length())
            .mapNotNull { i ->
                arr.optJSONObject(i)?.let { obj ->
                    val iso = obj.optString("iso_3166_1").takeIf { it.isNotBlank() }
                    val byIso = iso?.let {
                        // Falls back to the entry's "name" when the code gives a blank result or
                        // the lookup throws.
                        try { Locale("", it).getDisplayCountry(Locale("tr")).takeIf { x -> x.isNotBlank() } } catch (e: Exception) { null }
                    }
                    byIso ?: obj.optString("name").takeIf { it.isNotBlank() }
                }
            }
            .distinct().take(2).joinToString(", ").takeIf { it.isNotBlank() }
    }

    private fun companyNames(arr: org.json.JSONArray?): String? {
        if (arr == null || arr.length() == 0) return null
        return (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it)?.optString("name")?.takeIf { s -> s.isNotBlank() } }
            .take(2).joinToString(", ").takeIf { it.isNotBlank() }
    }

    // Returns the first URL's response that parses as a JSON object.
    private fun fetchJsonAny(vararg urls: String): JSONObject? {
        for (u in urls) {
            val r = fetchJson(u)
            // The first URL that gives a JSON object wins. Later URLs are requested only when
            // earlier ones fail, and each attempt may take up to both timeouts.
            if (r != null) return r
        }
        return null
    }

    // Translate TMDb genre ids (the search endpoint doesn't expand names)
    // into a short Turkish label. Anything not in the tables below is just
    // dropped.
    private val movieGenres = mapOf(
        28 to "Aksiyon", 12 to "Macera", 16 to "Animasyon", 35 to "Komedi", 80 to "Suç",
        99 to "Belgesel", 18 to "Dram", 10751 to "Aile", 14 to "Fantastik", 36 to "Tarih",
        27 to "Korku", 10402 to "Müzik", 9648 to "Gizem", 10749 to "Romantik",
        878 to "Bilim Kurgu", 10770 to "TV Filmi", 53 to "Gerilim", 10752 to "Savaş", 37 to "Western",
    )
    private val tvGenres = mapOf(
        10759 to "Aksiyon & Macera", 16 to "Animasyon", 35 to "Komedi", 80 to "Suç",
        99 to "Belgesel", 18 to "Dram", 10751 to "Aile", 10762 to "Çocuk", 9648 to "Gizem",
        10763 to "Haber", 10764 to "Realite", 10765 to "Bilim Kurgu & Fantastik", 10766 to "Pembe Dizi",
        10767 to "Talk Show", 10768 to "Savaş & Politika", 37 to "Western",
    )

    private fun genreNamesFromIds(arr: org.json.JSONArray?, isSeries: Boolean): String? {
        if (arr == null || arr.length() == 0) return null
        val table = if (isSeries) tvGenres else movieGenres
        return (0 until arr.length())
            .mapNotNull { table[arr.optInt(it, -1)] }
            .take(3).joinToString(", ").takeIf { it.isNotBlank() }
    }

    // Pick the best YouTube video via the proxy's /videos endpoint.
    private fun findTrailerUrl(id: Int, isSeries: Boolean): String? {
        if (id <= 0) return null
        return try {
            val url = "$BASE_URL/videos?id=$id&series=$isSeries"
            val json = fetchJson(url) ?: return null
            val results = json.optJSONArray("results") ?: return null
            var fallbackKey: String? = null
            var teaserKey: String? = null
            // Ranking: official Trailer whose name contains "official"/"resmi"
            // = tier1; any official Trailer = tier2; official Teaser; then
            // unofficial Trailer with such a name = tier3; any unofficial
            // Trailer = tier4; any other Teaser last.
            var tier1: String? = null
            var tier2: String? = null
            var tier3: String? = null
            var tier4: String? = null
            for (i in 0 until results.length()) {
                val v = results.optJSONObject(i) ?: continue
                // Only YouTube entries count because the result is built as a YouTube watch URL.
                if (v.optString("site") != "YouTube") continue
                val key = v.optString("key").takeIf { it.isNotBlank() } ?: continue
                val official = v.optBoolean("official", false)
                val nameLower = v.optString("name").lowercase()
                val nameLooksOfficial = nameLower.contains("official") || nameLower.contains("resmi")
                when (v.optString("type")) {
                    "Trailer" -> {
                        if (official) {
                            // An official Trailer with an official-looking name fills both tier1
                            // and tier2, so tier2 still holds a key if no later trailer qualifies.
                            if (tier1 == null && nameLooksOfficial) tier1 = key
                            if (tier2 == null) tier2 = key
                        } else {
                            if (tier3 == null && nameLooksOfficial) tier3 = key
                            if (tier4 == null) tier4 = key
                        }
                    }
                    "Teaser" -> {
                        // Unofficial teasers go to fallbackKey. So do official teasers once
                        // teaserKey is taken.
                        if (official && teaserKey == null) teaserKey = key
                        else if (fallbackKey == null) fallbackKey = key
                    }
                }
            }
            // An official Teaser ranks above any unofficial Trailer. Within each tier the first
            // match in response order wins.
            val finalKey = tier1 ?: tier2 ?: teaserKey ?: tier3 ?: tier4 ?: fallbackKey
            finalKey?.let { "https://www.youtube.com/watch?v=$it" }
        } catch (e: Exception) {
            null
        }
    }

    data class SimilarMovie(val id: Int, val title: String, val posterUrl: String?)

    private fun fetchJson(urlString: String): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(urlString)
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            // Non-2xx responses return before inputStream is read. The finally block still
            // disconnects.
            if (code !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A body that is not a JSON object throws here and is returned as null.
            JSONObject(body)
        } catch (e: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    // Trending: media = movie | tv, period = day | week
    suspend fun trending(mediaTv: Boolean = false, weekly: Boolean = false): JSONObject? = withContext(Dispatchers.IO) {
        if (!isConfigured()) return@withContext null
        val media = if (mediaTv) "tv" else "movie"
        val period = if (weekly) "week" else "day"
        fetchJson("$BASE_URL/trending?media=$media&period=$period")
    }

    // Similar titles for a TMDb id (best-effort, single request)
    suspend fun similar(id: Int, isSeries: Boolean): JSONObject? = withContext(Dispatchers.IO) {
        if (!isConfigured() || id <= 0) return@withContext null
        val type = if (isSeries) "tv" else "movie"
        // Only the direct path is tried here. similarMovies tries the proxy route first.
        fetchJson("$BASE_URL/$type/$id/similar")
    }

    // Map a TMDb id to a short list of similar titles (title + poster).
    // Best-effort: any error returns an empty list and the in-memory cache
    // keeps repeat opens instant.
    private val similarCache: MutableMap<String, List<SimilarMovie>> =
        Collections.synchronizedMap(LinkedHashMap())

    suspend fun similarMovies(id: Int, isSeries: Boolean = false, limit: Int = 10): List<SimilarMovie> = withContext(Dispatchers.IO) {
        if (!isConfigured() || id <= 0) return@withContext emptyList<SimilarMovie>()
        val key = "$isSeries:$id"
        similarCache[key]?.let { return@withContext it }
        val result: List<SimilarMovie> = try {
            val type = if (isSeries) "tv" else "movie"
            val json = fetchJsonAny("$BASE_URL/similar?id=$id&series=$isSeries", "$BASE_URL/$type/$id/similar")
            val results = json?.optJSONArray("results")
            if (results == null || results.length() == 0) emptyList() else
            (0 until results.length()).mapNotNull { i ->
                val v = results.optJSONObject(i) ?: return@mapNotNull null
                // A missing id gives 0 here.
                val rid = v.optInt("id", 0)
                // Entries with neither a title nor a name are skipped before the limit is applied.
                // Fewer than limit items may therefore come back.
                val t = v.optString("title").ifBlank { v.optString("name") }.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val poster = v.optString("poster_path").takeIf { it.isNotBlank() }
                SimilarMovie(id = rid, title = t, posterUrl = poster?.let { "$IMAGE_BASE$it" })
            }.take(limit)
        } catch (e: Exception) {
            emptyList()
        }
        // Empty or failed results are cached as an empty list and not requested again for that
        // key.
        similarCache[key] = result
        result
    }

    // Credits for a TMDb id
    suspend fun credits(id: Int, isSeries: Boolean): JSONObject? = withContext(Dispatchers.IO) {
        if (!isConfigured() || id <= 0) return@withContext null
        val type = if (isSeries) "tv" else "movie"
        fetchJson("$BASE_URL/$type/$id/credits")
    }

    // Strip common IPTV noise (quality / language tags, years etc.) so the
    // title works better as a TMDb search query.
    private fun cleanTitle(raw: String): String {
        // With no '|' the whole string is kept. Example: "Inception (2010) 4K | TR" becomes
        // "Inception".
        var s = raw.substringBefore('|')            // drop "| S01 ..." style suffixes
        s = s.replace(Regex("\\((19|20)\\d{2}\\)"), " ")            // (2021)
        // A title made only of a year, such as "2012", cleans to blank and findMovieInfo returns
        // null for it.
        s = s.replace(Regex("\\b(19|20)\\d{2}\\b"), " ")            // bare year
        // Case-insensitive and bounded by \b, so a tag is removed only as a whole word. "TR
        // DUBLAJ" is listed before "DUBLAJ" so the two-word form is removed in one piece.
        s = s.replace(Regex("(?i)\\b(4K|FHD|HD|SD|UHD|HDR|TR ?DUBLAJ|ALTYAZILI|DUBLAJ|DUAL|MULTI|AU|VIP|BACKUP|YEDEK)\\b"), " ")
        // Dots and underscores are turned into spaces after tag removal. The whitespace collapse
        // below then merges the gaps left by all the steps.
        s = s.replace(Regex("[._]"), " ")           // dots/underscores -> spaces
        s = s.replace(Regex("\\s+"), " ").trim()
        return s
    }
}
