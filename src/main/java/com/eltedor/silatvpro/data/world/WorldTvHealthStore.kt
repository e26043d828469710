package com.eltedor.silatvpro.data.world

import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Per-country stream-health cache, kept in ONE small shared file, `worldtv_health.json`:
 *   code → { "ts": fetchMillis, "s": { url → strikeScore } }
 * Health is keyed by country code, so a stream hidden in one country is unaffected in another.
 *
 * All I/O is on [Dispatchers.IO] (called from a coroutine); corruption / IO failure degrades to
 * an empty result rather than throwing.
 */
object WorldTvHealthStore {

    /** One country's loaded health: the snapshot timestamp + per-URL strike scores. */
    data class CountryHealth(val ts: Long, val strikes: Map<String, Int>)

    private const val FILE = "worldtv_health.json"

    private fun file(dir: File) = File(dir, FILE)

    /** Load the whole health file (all codes). Returns {} when missing/corrupt/IO error. */
    internal fun readRoot(dir: File): JSONObject = runCatching {
        // A corrupt file reads as empty, so the next save or strike overwrites it with only the
        // newly written data.
        val f = file(dir); if (f.isFile) JSONObject(f.readText()) else JSONObject()
    }.getOrDefault(JSONObject())

    suspend fun load(dir: File, code: String): CountryHealth = withContext(Dispatchers.IO) {
        runCatching {
            val root = readRoot(dir)
            val node = root.optJSONObject(code)
            val ts = node?.optLong("ts", 0L) ?: 0L
            val s = node?.optJSONObject("s") ?: JSONObject()
            val map = HashMap<String, Int>(s.length() + 8)
            s.keys().forEach { map[it] = s.optInt(it, 0) }
            // Fold the global player-reported strikes into THIS country's view as hard strikes;
            // only countries that actually hold the url ever look it up.
            for (u in playerDeadSet(root)) {
                // maxOf only raises a score, so a country score above the player level is kept.
                map[u] = maxOf(map[u] ?: 0, PLAYER_STRIKE_HIDE)
            }
            CountryHealth(ts, map)
        }.getOrDefault(CountryHealth(0L, emptyMap()))
    }

    /** URLs of [CountryHealth] whose strike score has reached [threshold] — the auto-hide set. */
    suspend fun deadUrls(dir: File, code: String, threshold: Int): Set<String> =
        load(dir, code).strikes.filterValues { it >= threshold }.keys

    /** Persist one country's strike map (URLs with score > 0 only), preserving other codes. */
    suspend fun save(dir: File, code: String, ts: Long, strikes: Map<String, Int>) {
        withContext(Dispatchers.IO) {
            runCatching {
                val root = readRoot(dir)
                val s = JSONObject()
                strikes.forEach { (url, score) -> if (score > 0) s.put(url, score) }
                // This replaces the whole node for this code, so urls left out of strikes lose
                // their earlier score.
                root.put(code, JSONObject().put("ts", ts).put("s", s))
                // Urls reported here with a zero score drop their player-report record so it
                // stops merging as a hard strike on every load.
                reconcilePlayerNode(root, strikes)
                writeRoot(dir, root)
            }
        }
    }

    // ── Player-reported failures ──
    //
    // Stored GLOBALLY — one entry per url under the reserved key below:
    //
    //   root[PLAYER_KEY] = { url → { "s": bankedStrikes 0..CAP, "t": lastReportMillis } }
    //
    // The player map is folded into every country's load() (hard strikes → hidden in that list).
    // Entries age out after [PLAYER_TTL_MS].
    private const val PLAYER_KEY = "__player__"
    /**
     * 6 hours, which is 21,600,000 ms.
     */
    private const val PLAYER_TTL_MS = 6 * 3600_000L
    /** Hard player failures bank at least this many strikes; it is also the hide threshold. */
    private const val PLAYER_STRIKE_HIDE = 2
    private const val PLAYER_STRIKE_CAP = 5

    /** i.mjh.nz/.r/ urls are redirectors; player failures on them are never recorded. */
    internal fun isMjhRedirector(url: String): Boolean =
        Regex("^https?://i\\.mjh\\.nz/\\.r/").containsMatchIn(url.lowercase(Locale.ROOT))

    /**
     * Bank ONE strike for a url the app's player failed on. Soft failures bank 1; hard ones are
     * raised to at least [PLAYER_STRIKE_HIDE]. Each record RESETS the entry's TTL clock (the t
     * field), so a stream that keeps failing stays hidden while one nobody complains about ages out.
     */
    suspend fun recordPlayerStrike(dir: File, url: String, hard: Boolean) {
        withContext(Dispatchers.IO) {
            val u = url.trim()
            // Blank and redirector urls return before any read or write, so they never get a
            // player record.
            if (u.isEmpty() || isMjhRedirector(u)) return@withContext
            runCatching {
                val now = System.currentTimeMillis()
                val root = readRoot(dir)
                val node = root.optJSONObject(PLAYER_KEY) ?: JSONObject()
                val prev = node.optJSONObject(u)?.optInt("s", 0) ?: 0
                val bumped = prev + 1
                // Example: prev 0 with hard gives 1, raised to 2 (hidden at once); prev 4 gives 5;
                // prev 5 stays at the cap of 5. A soft failure from 0 gives 1, so a second soft
                // report within the TTL reaches the hide threshold.
                val next = if (hard) bumped.coerceAtMost(PLAYER_STRIKE_CAP)
                    .coerceAtLeast(PLAYER_STRIKE_HIDE) else bumped.coerceAtMost(PLAYER_STRIKE_CAP)
                // Rebuild the node dropping expired entries — the file stays bounded by the set of
                // urls failing RIGHT NOW, not by history.
                val fresh = JSONObject()
                node.keys().forEach { k ->
                    val e = node.optJSONObject(k) ?: return@forEach
                    // The reported url is skipped here because it is re-added below with a fresh
                    // t. Entries without t count as time 0 and so are treated as expired, and
                    // non-object entries are dropped.
                    if (k != u && now - e.optLong("t", 0L) < PLAYER_TTL_MS) fresh.put(k, e)
                }
                fresh.put(u, JSONObject().put("s", next).put("t", now))
                root.put(PLAYER_KEY, fresh)
                writeRoot(dir, root)
            }
        }
    }

    /** Player-reported urls whose strikes reached the hide threshold and aren't stale. */
    private fun playerDeadSet(root: JSONObject): Set<String> {
        val node = root.optJSONObject(PLAYER_KEY) ?: return emptySet()
        val now = System.currentTimeMillis()
        val dead = HashSet<String>()
        node.keys().forEach { k ->
            val e = node.optJSONObject(k) ?: return@forEach
            if (e.optInt("s", 0) >= PLAYER_STRIKE_HIDE &&
                now - e.optLong("t", 0L) < PLAYER_TTL_MS) dead.add(k)
        }
        return dead
    }

    /** Drop player-report entries for urls whose strike count in [strikes] is zero. */
    internal fun reconcilePlayerNode(root: JSONObject, strikes: Map<String, Int>) {
        val node = root.optJSONObject(PLAYER_KEY) ?: return
        var changed = false
        for ((u, score) in strikes) {
            // Only an explicit zero clears a record. Urls missing from strikes keep their player
            // report.
            if (score == 0 && node.has(u)) {
                node.remove(u)
                changed = true
            }
        }
        if (changed) root.put(PLAYER_KEY, node)
    }

    /** Atomic write: temp file in the same dir, then rename over the real file. */
    private fun writeRoot(dir: File, root: JSONObject) {
        val tmp = File(dir, "$FILE.tmp")
        tmp.writeText(root.toString())
        val dest = file(dir)
        // When rename fails, copy over the real file and then remove the temp, so the next write
        // starts without a leftover temp file.
        if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
    }
}
