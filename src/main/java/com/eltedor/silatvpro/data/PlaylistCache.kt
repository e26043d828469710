/*
 * Keeps one channel list on disk as a JSON file, tagged with a SHA-256 key of the playlist URL,
 * and returns it only when the schema, URL key and age all match. save streams the list through
 * JsonWriter into a temp file and moves it over the cache file. load streams it back with
 * JsonReader, using the null-tolerant helpers and readChannel to rebuild each Channel. Both run on
 * Dispatchers.IO and swallow errors, so a broken cache behaves like a missing one. There is one
 * cache file per directory, so saving for a different URL replaces the earlier list.
 */
package com.eltedor.silatvpro.data

import android.util.JsonReader
import android.util.JsonWriter
import com.eltedor.silatvpro.model.Channel
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kanal listesinin disk üzerinde JSON dosyası olarak tutulan önbelleği.
 */
object PlaylistCache {

    /**
     * One fixed file name: the stored urlKey, not the file name, decides whether the cache belongs
     * to the requested URL.
     */
    private const val CACHE_FILE = "playlist_cache.json"
    /**
     * Written into every file, and load rejects any other value, so raising it invalidates
     * existing caches.
     */
    private const val SCHEMA = 1

    /** Varsayılan azami önbellek yaşı (1 hafta). */
    const val DEFAULT_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

    /** Önbelleğe yazılan en fazla kanal sayısı. */
    private const val MAX_ITEMS = 60_000

    /**
     * Produces 64 lowercase hex characters, two per digest byte (byte 10 becomes "0a"); trimming
     * makes "url " and "url" share a key. save and load both call this, so they agree on the key.
     */
    private fun urlKey(url: String): String {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            md.digest(url.trim().toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            // The fallback key is the decimal String.hashCode of the untrimmed URL.
            url.hashCode().toString()
        }
    }

    /** Kanal listesini (en fazla [MAX_ITEMS] öğe) önce geçici dosyaya, sonra önbellek dosyasına yazar; boş liste yazılmaz. */
    suspend fun save(dir: File, url: String, channels: List<Channel>) = withContext(Dispatchers.IO) {
        // An empty list leaves any existing cache file untouched.
        if (channels.isEmpty()) return@withContext
        // For example, 75,000 channels gives a cap of 60,000, and only the first 60,000 are
        // written.
        val cap = minOf(channels.size, MAX_ITEMS)
        // Writing to a sibling temp file first means a failure mid-write leaves the previous cache
        // file intact.
        val tmp = File(dir, "$CACHE_FILE.tmp")
        try {
            tmp.writer(Charsets.UTF_8).buffered().use { bw ->
                JsonWriter(bw).use { w ->
                    w.beginObject()
                    w.name("schema").value(SCHEMA.toLong())
                    // load compares this timestamp against maxAgeMs.
                    w.name("ts").value(System.currentTimeMillis())
                    w.name("urlKey").value(urlKey(url))
                    w.name("items").beginArray()
                    for (i in 0 until cap) writeChannel(w, channels[i])
                    w.endArray()
                    w.endObject()
                }
            }
            val dest = File(dir, CACHE_FILE)
            // renameTo is platform-dependent and may return false; in that case the temp file is
            // copied over the destination and then removed.
            if (!tmp.renameTo(dest)) {
                tmp.copyTo(dest, overwrite = true)
                tmp.delete()
            }
        } catch (_: Throwable) {
            // Önbellek başarısızlığı ciddi değildir.
        }
    }

    /**
     * Short keys keep large lists compact. Optional fields are omitted when null, so readChannel
     * keeps its defaults for them.
     */
    private fun writeChannel(w: JsonWriter, c: Channel) {
        w.beginObject()
        w.name("n").value(c.name)
        w.name("g").value(c.group)
        w.name("u").value(c.url)
        w.name("lo").value(c.logo)
        w.name("tv").value(c.tvgId)
        c.rating?.let { w.name("ra").value(it) }
        c.year?.let { w.name("yr").value(it.toLong()) }
        c.seriesName?.let { w.name("sn").value(it) }
        c.season?.let { w.name("se").value(it.toLong()) }
        c.episode?.let { w.name("ep").value(it.toLong()) }
        // Both flags are always written, so readChannel's defaults for them only apply to files
        // without these keys.
        w.name("il").value(c.isLive)
        w.name("ia").value(c.isAceStream)
        c.catchupUrl?.let { w.name("cu").value(it) }
        c.catchupDays?.let { w.name("cd").value(it.toLong()) }
        c.stbCmd?.let { w.name("sc").value(it) }
        val h = c.httpHeaders
        // Headers go into a nested object. A null or empty map is omitted, which matches
        // readHeaders returning null for an empty object.
        if (!h.isNullOrEmpty()) {
            w.name("hh").beginObject()
            for ((k, v) in h) w.name(k).value(v)
            w.endObject()
        }
        w.endObject()
    }

    /**
     * Diskteki önbellekten kanal listesini döndürür.
     * Şema veya URL anahtarı eşleşmezse ya da kayıt [maxAgeMs] süresinden eskiyse boş liste döner;
     * okunamayan veya bozuk önbellek de boş liste verir.
     */
    suspend fun load(dir: File, url: String, maxAgeMs: Long): List<Channel> =
        withContext(Dispatchers.IO) {
            try {
                val f = File(dir, CACHE_FILE)
                // A missing cache file gives an empty list rather than an exception.
                if (!f.isFile) return@withContext emptyList()
                val expect = urlKey(url)
                val now = System.currentTimeMillis()
                f.reader(Charsets.UTF_8).buffered().use { br ->
                    JsonReader(br).use { r ->
                        var schema = -1
                        var ts = 0L
                        var key = ""
                        // Because save writes the header fields before items, a mismatch is
                        // already known when items is reached, and the array is skipped without
                        // being parsed.
                        var stale = false
                        var result: ArrayList<Channel>? = null
                        r.beginObject()
                        while (r.hasNext()) {
                            when (r.nextName()) {
                                "schema" -> {
                                    schema = if (r.peek() == android.util.JsonToken.NULL) {
                                        r.nextNull()
                                        -1
                                    } else {
                                        r.nextInt()
                                    }
                                    if (schema != SCHEMA) stale = true
                                }
                                "ts" -> {
                                    ts = if (r.peek() == android.util.JsonToken.NULL) {
                                        r.nextNull()
                                        0L
                                    } else {
                                        r.nextLong()
                                    }
                                    // With a one-week limit, a timestamp eight days old gives now
                                    // - ts greater than maxAgeMs, so the cache is stale. A zero or
                                    // negative timestamp is also treated as stale.
                                    if (ts <= 0L || now - ts > maxAgeMs) stale = true
                                }
                                "urlKey" -> {
                                    key = nextStringOpt(r)
                                    if (key != expect) stale = true
                                }
                                "items" -> {
                                    if (stale) {
                                        r.skipValue()
                                        continue
                                    }
                                    // A non-array items value is skipped, result stays null, and
                                    // load returns an empty list.
                                    if (r.peek() != android.util.JsonToken.BEGIN_ARRAY) {
                                        r.skipValue()
                                        continue
                                    }
                                    val list = ArrayList<Channel>(4096)
                                    r.beginArray()
                                    while (r.hasNext()) list.add(readChannel(r))
                                    r.endArray()
                                    result = list
                                }
                                else -> r.skipValue()
                            }
                        }
                        r.endObject()
                        // Every condition is checked again here rather than trusting stale,
                        // because stale is never set for a field that is absent from the file, and
                        // items may come before the header fields.
                        return@withContext if (schema == SCHEMA && key == expect && ts > 0L &&
                            now - ts <= maxAgeMs && result != null
                        ) result else emptyList()
                    }
                }
            } catch (_: Exception) {
                // Malformed JSON, unexpected token types and I/O errors all end here as an empty
                // list.
                emptyList()
            }
        }

    /**
     * A JSON null is read as an empty string, not as a Kotlin null.
     */
    private fun nextStringOpt(r: JsonReader): String {
        return if (r.peek() == android.util.JsonToken.NULL) {
            r.nextNull()
            ""
        } else {
            r.nextString()
        }
    }

    /**
     * A JSON null becomes 0, so a nullable Int field read from an explicit null comes back as 0
     * rather than null.
     */
    private fun nextIntOpt(r: JsonReader): Int {
        return if (r.peek() == android.util.JsonToken.NULL) {
            r.nextNull()
            0
        } else {
            r.nextInt()
        }
    }

    /**
     * Unlike the Int and String helpers, this keeps a JSON null as null.
     */
    private fun nextDoubleOpt(r: JsonReader): Double? {
        return if (r.peek() == android.util.JsonToken.NULL) {
            r.nextNull()
            null
        } else {
            r.nextDouble()
        }
    }

    /**
     * A null value yields the caller's default, which is true for "il" and false for "ia".
     */
    private fun nextBooleanOpt(r: JsonReader, default: Boolean): Boolean {
        return if (r.peek() == android.util.JsonToken.NULL) {
            r.nextNull()
            default
        } else {
            r.nextBoolean()
        }
    }

    /**
     * A non-object value is skipped, and null header values are stored as "". An object with no
     * entries gives null, just as save omits empty maps.
     */
    private fun readHeaders(r: JsonReader): Map<String, String>? {
        if (r.peek() != android.util.JsonToken.BEGIN_OBJECT) {
            r.skipValue()
            return null
        }
        val m = LinkedHashMap<String, String>(3)
        r.beginObject()
        while (r.hasNext()) {
            val k = r.nextName()
            m[k] = nextStringOpt(r)
        }
        r.endObject()
        return if (m.isEmpty()) null else m
    }

    /**
     * A missing key leaves the matching local at its initial value, and unknown keys are skipped.
     * For example, an object with only "n" gives a live, non-AceStream channel with empty strings
     * and null optionals.
     */
    private fun readChannel(r: JsonReader): Channel {
        var name = ""
        var group = ""
        var url = ""
        var logo = ""
        var tvgId = ""
        var rating: Double? = null
        var year: Int? = null
        var seriesName: String? = null
        var season: Int? = null
        var episode: Int? = null
        var isLive = true
        var isAce = false
        var catchupUrl: String? = null
        var catchupDays: Int? = null
        var stbCmd: String? = null
        var http: Map<String, String>? = null

        r.beginObject()
        while (r.hasNext()) {
            when (r.nextName()) {
                "n" -> name = nextStringOpt(r)
                "g" -> group = nextStringOpt(r)
                "u" -> url = nextStringOpt(r)
                "lo" -> logo = nextStringOpt(r)
                "tv" -> tvgId = nextStringOpt(r)
                "ra" -> rating = nextDoubleOpt(r)
                "yr" -> year = nextIntOpt(r)
                "sn" -> seriesName = nextStringOpt(r)
                "se" -> season = nextIntOpt(r)
                "ep" -> episode = nextIntOpt(r)
                "il" -> isLive = nextBooleanOpt(r, true)
                "ia" -> isAce = nextBooleanOpt(r, false)
                "cu" -> catchupUrl = nextStringOpt(r)
                "cd" -> catchupDays = nextIntOpt(r)
                "sc" -> stbCmd = nextStringOpt(r)
                "hh" -> http = readHeaders(r)
                else -> r.skipValue()
            }
        }
        r.endObject()

        return Channel(
            name = name,
            group = group,
            url = url,
            logo = logo,
            tvgId = tvgId,
            rating = rating,
            year = year,
            seriesName = seriesName,
            season = season,
            episode = episode,
            isLive = isLive,
            isAceStream = isAce,
            catchupUrl = catchupUrl,
            catchupDays = catchupDays,
            stbCmd = stbCmd,
            httpHeaders = http,
        )
    }
}
