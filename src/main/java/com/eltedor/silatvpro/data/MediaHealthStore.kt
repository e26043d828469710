package com.eltedor.silatvpro.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Per-section stream health tracking, persisted as JSON in the given directory.
 *
 * Each entry is `{source URL -> {strike, ts}}`. URLs whose strike count reaches
 * the caller's threshold are reported by [deadUrls].
 */
object MediaHealthStore {

    enum class Section(val key: String) {
        LIVE("live"),
        MOVIE("movie"),
        SERIES("series")
    }

    data class Entry(val strike: Int, val ts: Long)

    private const val FILE = "main_health.json"

    private val reportLock = Mutex()

    internal fun file(dir: File): File = File(dir, FILE)

    internal fun readRoot(dir: File): JSONObject =
        runCatching {
            val f = file(dir)
            if (!f.isFile) JSONObject() else JSONObject(f.readText())
        }.getOrDefault(JSONObject())

    suspend fun load(dir: File, section: Section): Map<String, Entry> =
        withContext(Dispatchers.IO) {
            runCatching {
                val sect = readRoot(dir).optJSONObject(section.key) ?: return@runCatching emptyMap()
                val out = HashMap<String, Entry>(sect.length())
                val keys = sect.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // Non-object values are skipped; a missing "s" or "t" reads as 0.
                    val e = sect.optJSONObject(k) ?: continue
                    out[k] = Entry(e.optInt("s", 0), e.optLong("t", 0))
                }
                out
            }.getOrDefault(emptyMap())
        }

    /**
     * A threshold of 0 or below marks every stored URL dead.
     */
    suspend fun deadUrls(dir: File, section: Section, threshold: Int): Set<String> =
        load(dir, section).filterValues { it.strike >= threshold }.keys

    /** Those of [urls] that the probe hides in [section] (cacheDir store). */
    suspend fun deadUrls(context: Context, section: Section, urls: List<String>): Set<String> {
        val hidden = MediaHealthProbe.knownHidden(context.cacheDir, section)
        return urls.filterTo(HashSet()) { it.trim() in hidden }
    }

    /**
     * A player verdict for [url]: success clears its strikes, a failure adds one, capped at 5 like
     * the probe's.
     */
    suspend fun report(context: Context, section: Section, url: String, ok: Boolean) {
        val dir = context.cacheDir
        val key = url.trim()
        reportLock.withLock {
            val entries = HashMap(load(dir, section))
            val strike = if (ok) 0 else ((entries[key]?.strike ?: 0) + 1).coerceAtMost(5)
            entries[key] = Entry(strike, System.currentTimeMillis())
            save(dir, section, entries)
        }
    }

    /** Replace the entire map for a section (read-modify-write via a temp file). */
    suspend fun save(dir: File, section: Section, entries: Map<String, Entry>) {
        withContext(Dispatchers.IO) {
            runCatching {
                // Reads the whole file first so other sections survive and only this section is
                // replaced. A corrupt or unreadable file reads as empty, so the next save drops
                // all other sections.
                val root = readRoot(dir)
                val sect = JSONObject()
                entries.forEach { (url, e) ->
                    sect.put(url, JSONObject().put("s", e.strike).put("t", e.ts))
                }
                root.put(section.key, sect)
                val tmp = File(dir, "${FILE}.tmp")
                tmp.writeText(root.toString())
                val target = file(dir)
                // renameTo can return false, e.g. when the target exists on some platforms;
                // copy-then-delete still replaces the target, though not atomically.
                if (!tmp.renameTo(target)) {
                    tmp.copyTo(target, overwrite = true)
                    tmp.delete()
                }
            }
        }
    }
}
