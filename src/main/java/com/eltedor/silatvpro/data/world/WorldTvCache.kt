/*
 * Keeps the world TV country list and each country's channel list as JSON files in a `worldtv`
 * folder under the given cache directory, and reads them back. Each file records a schema number
 * and a write timestamp, which the loaders check before parsing items. Any missing, mismatched,
 * expired or unparsable file loads as an empty list, so callers can treat empty as a cache miss.
 * Writes go to a temporary file that is then renamed over the target. Each channel save is
 * followed by a size-based prune.
 */
package com.eltedor.silatvpro.data.world

import com.eltedor.silatvpro.model.Channel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline cache for the world TV directory.
 *
 * Two independent caches, both under `<cacheDir>/worldtv`:
 *   1. **Countries list** (`worldtv_countries.json`), valid for
 *      [COUNTRIES_MAX_AGE_MS].
 *   2. **Channels per country** (`worldtv_<code>.json`, e.g. `worldtv_tr.json`),
 *      valid for [CHANNELS_MAX_AGE_MS]. Each file holds at most
 *      [MAX_CHANNELS_PER_COUNTRY] channels; the oldest files are evicted once
 *      the total exceeds [TOTAL_CACHE_CAP_BYTES].
 *
 * Schema (per country file):
 * ```json
 * {
 *   "schema": 1,
 *   "ts": 1747609000000,
 *   "items": [
 *     {"n":"Name","g":"Group","u":"https://...","lo":"","tv":"id"}
 *   ]
 * }
 * ```
 *
 * All I/O happens on `Dispatchers.IO`.
 */
internal object WorldTvCache {
    /**
     * Loaders reject any file whose "schema" value differs, so changing this number makes all
     * existing files load as misses.
     */
    private const val SCHEMA = 1
    private const val COUNTRIES_FILE = "worldtv_countries.json"
    private const val CHANNEL_PREFIX = "worldtv_"

    /** Max channels written per country file. */
    private const val MAX_CHANNELS_PER_COUNTRY = 1500

    /** Combined size cap for the cached `worldtv_*.json` files. */
    private const val TOTAL_CACHE_CAP_BYTES = 8L * 1024 * 1024

    /** Country list TTL (48h). */
    const val COUNTRIES_MAX_AGE_MS: Long = 2L * 24 * 60 * 60 * 1000

    /** Per-country channel TTL (12h). */
    const val CHANNELS_MAX_AGE_MS: Long = 12L * 60 * 60 * 1000

    /**
     * The folder is created on first use, and every read, write and prune path gets its location
     * through this helper.
     */
    private fun dir(cacheDir: File): File =
        File(cacheDir, "worldtv").apply { if (!isDirectory) mkdirs() }

    /** Turns a country code into a filesystem-safe token: lowercase letters a-z only,
     *  at most 4 characters. */
    private fun sanitize(code: String): String =
        code.lowercase().filter { it in 'a'..'z' }.take(4)

    // ── Countries cache ───────────────────────────────────────

    suspend fun saveCountries(cacheDir: File, countries: List<WorldCountry>) =
        withContext(Dispatchers.IO) {
            try {
                // An empty list is not written, so an earlier non-empty cache file stays in place.
                if (countries.isEmpty()) return@withContext
                val arr = JSONArray()
                countries.forEach { c ->
                    arr.put(
                        JSONObject()
                            .put("c", c.code)
                            .put("n", c.name)
                            .put("f", c.flag)
                    )
                }
                // "ts" is the write time that loadCountries compares against COUNTRIES_MAX_AGE_MS.
                val root = JSONObject()
                    .put("schema", SCHEMA)
                    .put("ts", System.currentTimeMillis())
                    .put("items", arr)
                writeAtomic(File(dir(cacheDir), COUNTRIES_FILE), root.toString())
            } catch (_: Exception) { /* cache write failures are non-fatal */ }
        }

    /** @param allowStale when true, ignore TTL. */
    suspend fun loadCountries(cacheDir: File, allowStale: Boolean): List<WorldCountry> =
        withContext(Dispatchers.IO) {
            try {
                val f = File(dir(cacheDir), COUNTRIES_FILE)
                if (!f.isFile) return@withContext emptyList()
                val root = JSONObject(f.readText())
                // The -1 default means a file with no "schema" key is also rejected.
                if (root.optInt("schema", -1) != SCHEMA) return@withContext emptyList()
                if (!allowStale) {
                    val ts = root.optLong("ts", 0L)
                    // A missing or non-positive timestamp counts as expired; for example, a file
                    // written 49 hours ago exceeds the 48-hour limit and yields an empty list.
                    if (ts <= 0 || System.currentTimeMillis() - ts > COUNTRIES_MAX_AGE_MS) {
                        return@withContext emptyList()
                    }
                }
                val arr = root.optJSONArray("items") ?: return@withContext emptyList()
                ArrayList<WorldCountry>(arr.length()).also { out ->
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // optString returns "" for absent fields, so a partial entry still
                        // produces a WorldCountry rather than failing the whole load.
                        out.add(WorldCountry(o.optString("c"), o.optString("n"), o.optString("f")))
                    }
                }
            } catch (_: Exception) {
                // Read or JSON errors give the same empty result as a missing or expired file.
                emptyList()
            }
        }

    // ── Channels-per-country cache ────────────────────────────

    suspend fun saveChannels(
        cacheDir: File,
        code: String,
        channels: List<Channel>
    ) = withContext(Dispatchers.IO) {
        try {
            if (channels.isEmpty()) return@withContext
            // Only the first 1500 channels are kept in their given order; for example, a list of
            // 2000 keeps items 0 to 1499.
            val trimmed = channels.take(MAX_CHANNELS_PER_COUNTRY)
            val arr = JSONArray()
            trimmed.forEach { ch ->
                // Per-channel HTTP headers, if any, are stored under `hh`.
                val headers = ch.httpHeaders?.takeIf { it.isNotEmpty() }
                val obj = JSONObject()
                    .put("n", ch.name)
                    .put("g", ch.group)
                    .put("u", ch.url)
                    .put("lo", ch.logo)
                    .put("tv", ch.tvgId)
                // "hh" is written only for a non-empty header map, and blank keys or values are
                // skipped, so it can end up as an empty object.
                if (headers != null) {
                    val hh = JSONObject()
                    headers.forEach { (hk, hv) ->
                        if (hk.isNotBlank() && hv.isNotBlank()) hh.put(hk, hv)
                    }
                    obj.put("hh", hh)
                }
                arr.put(obj)
            }
            val root = JSONObject()
                .put("schema", SCHEMA)
                .put("ts", System.currentTimeMillis())
                .put("items", arr)
            // The file name comes from the sanitized code; for example, "TR" becomes
            // worldtv_tr.json, and codes that differ only in non-letter characters map to the same
            // file.
            val f = File(dir(cacheDir), "$CHANNEL_PREFIX${sanitize(code)}.json")
            writeAtomic(f, root.toString())
            // Pruning runs after the write, so the file just saved has the newest modification
            // time and is the last candidate for deletion.
            pruneIfNeeded(cacheDir)
        } catch (_: Exception) { /* cache write failures are non-fatal */ }
    }

    suspend fun loadChannels(
        cacheDir: File,
        code: String,
        allowStale: Boolean
    ): List<Channel> =
        withContext(Dispatchers.IO) {
            try {
                val f = File(dir(cacheDir), "$CHANNEL_PREFIX${sanitize(code)}.json")
                if (!f.isFile) return@withContext emptyList()
                val root = JSONObject(f.readText())
                if (root.optInt("schema", -1) != SCHEMA) return@withContext emptyList()
                if (!allowStale) {
                    val ts = root.optLong("ts", 0L)
                    if (ts <= 0 || System.currentTimeMillis() - ts > CHANNELS_MAX_AGE_MS) {
                        return@withContext emptyList()
                    }
                }
                val arr = root.optJSONArray("items") ?: return@withContext emptyList()
                ArrayList<Channel>(arr.length()).also { out ->
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // Header entries are filtered the same way as on save, and an empty result
                        // becomes null, so a channel saved with only blank headers loads with
                        // httpHeaders set to null.
                        val headers = if (o.has("hh")) {
                            o.optJSONObject("hh")?.let { hh ->
                                val map = mutableMapOf<String, String>()
                                hh.keys().forEach { k ->
                                    val v = hh.optString(k)
                                    if (k.isNotBlank() && v.isNotBlank()) map[k] = v
                                }
                                if (map.isEmpty()) null else map
                            }
                        } else null
                        out.add(
                            Channel(
                                name = o.optString("n"),
                                group = o.optString("g"),
                                url = o.optString("u"),
                                logo = o.optString("lo"),
                                tvgId = o.optString("tv"),
                                httpHeaders = headers
                            )
                        )
                    }
                }
            } catch (_: Exception) {
                // As with countries, any failure while reading or parsing returns an empty list
                // instead of throwing.
                emptyList()
            }
        }

    // ── Helpers ───────────────────────────────────────────────

    private fun writeAtomic(dst: File, text: String) {
        // The temporary file sits in the same folder as the target, so the rename stays within one
        // directory.
        val tmp = File(dst.parentFile, "${dst.name}.tmp")
        tmp.writeText(text)
        // If the rename fails, the text is written straight to the target and the temporary file
        // is removed, so the target gets the content either way.
        if (!tmp.renameTo(dst)) {
            dst.writeText(text)
            tmp.delete()
        }
    }

    /**
     * Best-effort prune: deletes the least recently modified `worldtv_*.json`
     * files until their total size is within [TOTAL_CACHE_CAP_BYTES].
     */
    private fun pruneIfNeeded(cacheDir: File) {
        try {
            // The filter matches every worldtv_*.json file, including worldtv_countries.json,
            // because that name also starts with the prefix; a null listing ends the prune. Files
            // are sorted oldest first by modification time.
            val entries = dir(cacheDir)
                .listFiles { f -> f.isFile && f.name.startsWith(CHANNEL_PREFIX) && f.name.endsWith(".json") }
                ?.sortedBy { it.lastModified() } ?: return
            // For example, files of 5 MB, 3 MB and 2 MB in age order total 10 MB, which is over
            // the 8 MB cap; deleting the 5 MB file brings the total to 5 MB and the loop stops.
            var total = entries.sumOf { it.length() }
            var i = 0
            while (total > TOTAL_CACHE_CAP_BYTES && i < entries.size) {
                total -= entries[i].length()
                entries[i].delete()
                i++
            }
        } catch (_: Exception) { /* best-effort */ }
    }
}
