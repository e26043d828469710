package com.eltedor.silatvpro.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.security.AesGcmStore
import java.util.Locale
import kotlin.jvm.Throws
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Local watch history / resume positions / recently watched / most watched.
 * Persists encrypted via [AesGcmStore]; legacy plaintext entries in
 * SharedPreferences are migrated and removed.
 *
 * We only record entries for non-live content. We never record live TV.
 *
 * A new [version] mutable state ticks every time the underlying store
 * changes. Compose callers should read [version] inside their composable
 * so they re-compose when the user makes progress / clears history /
 * imports a backup.
 */
object WatchHistoryRepository {

    private const val PREFS_NAME = "sila_tv_watch_history"
    private const val KEY_ENTRIES = "entries"
    private const val MAX_ENTRIES = 100

    private var prefs: SharedPreferences? = null
    private var secureStore: AesGcmStore? = null
    private var loaded = false
    private val entries = mutableListOf<WatchEntry>()

    /**
     * Compose-readable change signal. Bumped after every record(),
     * clear(), clearContinueWatching(), and importJson(). Callers read it
     * inside a @Composable scope so the UI re-computes when it changes.
     */
    var version by mutableStateOf(0)
        private set

    private fun bumpVersion() {
        version++
    }

    /** 95%+ progress flips an item off Continue Watching. */
    private const val FINISHED_THRESHOLD = 0.95f

    /** Anything under 2% isn't "started". */
    private const val STARTED_THRESHOLD = 0.02f

    /** Don't bother saving anything less than this many milliseconds in. */
    private const val MIN_POSITION_MS = 15_000L

    fun init(context: Context) {
        // Only the first call sets up storage. The application context is kept so no Activity is
        // retained.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE
            )
            secureStore = AesGcmStore(
                context,
                "${PREFS_NAME}_secure",
                "silatv_watch_history_aes_v1"
            )
            migratePlaintextIfNeeded()
        }
        // The store is read once per process. Later calls do not reload it.
        if (!loaded) {
            load()
            loaded = true
        }
    }

    private fun migratePlaintextIfNeeded() {
        val legacyPrefs = prefs ?: return
        val secure = secureStore ?: return
        // If encrypted data already exists, the plaintext copy is dropped unread rather than
        // merged over it.
        if (secure.read() != null) {
            legacyPrefs.edit().remove(KEY_ENTRIES).apply()
            return
        }
        val legacyRaw = legacyPrefs.getString(KEY_ENTRIES, null) ?: return
        // The plaintext is removed only after the encrypted write succeeds, so a failed write
        // leaves it in place for the next init.
        if (secure.write(legacyRaw)) {
            legacyPrefs.edit().remove(KEY_ENTRIES).commit()
        }
    }

    private fun load() {
        entries.clear()
        // With no encrypted data the history starts empty.
        val raw = secureStore?.read() ?: return
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val name = o.optString("name")
                val group = o.optString("group")
                entries.add(
                    WatchEntry(
                        url = o.optString("url"),
                        name = name,
                        group = group,
                        logo = o.optString("logo"),
                        positionMs = o.optLong("pos"),
                        durationMs = o.optLong("dur"),
                        updatedAt = o.optLong("ts"),
                        playCount = o.optInt("cnt", 1),
                        mediaKey = o.optString("key").ifBlank { stableMediaKey(name, group) }
                    )
                )
            }
        } catch (_: Exception) {
            // A single malformed element empties the whole in-memory history. The stored data
            // stays as it is until the next persist overwrites it.
            entries.clear()
        }
    }

    private fun persist() {
        val p = prefs ?: return
        try {
            val arr = JSONArray()
            for (e in entries) {
                arr.put(JSONObject().apply {
                    put("url", e.url)
                    put("name", e.name)
                    put("group", e.group)
                    put("logo", e.logo)
                    put("pos", e.positionMs)
                    put("dur", e.durationMs)
                    put("ts", e.updatedAt)
                    put("cnt", e.playCount)
                    put("key", e.mediaKey)
                })
            }
            secureStore?.let {
                // Leftover plaintext entries are cleared only once the encrypted write has
                // succeeded.
                if (it.write(arr.toString())) p.edit().remove(KEY_ENTRIES).apply()
            }
        } catch (_: Exception) {
            // best effort
        }
    }

    /** Save/update progress for a playing item. */
    fun record(channel: Channel, positionMs: Long, durationMs: Long, countAsPlay: Boolean = true) {
        // Calls made before init() are ignored.
        if (prefs == null) return
        // Non-live only. Live streams have no meaningful duration.
        if (channel.isLive) return
        if (durationMs <= 0L) return
        // Under 15 s in, nothing is saved and an existing entry keeps its older position. For
        // example, 10_000 ms is skipped.
        if (positionMs < MIN_POSITION_MS) return

        val now = System.currentTimeMillis()
        val mediaKey = mediaKey(channel)
        try {
            // An entry matches by media key or by URL, so the same title from another source still
            // updates one entry. Its play count carries over.
            val idx = entries.indexOfFirst { it.mediaKey == mediaKey || it.url == channel.url }
            // Taking the old entry out before inserting at index 0 moves it to the front, which
            // keeps the list newest-first.
            val existing = if (idx >= 0) entries.removeAt(idx) else null
            entries.add(
                0,
                WatchEntry(
                    url = channel.url,
                    name = channel.name,
                    group = channel.group,
                    logo = channel.logo,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    updatedAt = now,
                    playCount = (existing?.playCount ?: 0) + if (countAsPlay) 1 else 0,
                    mediaKey = mediaKey
                )
            )
            // The list is newest-first here, so dropping from the tail removes the oldest entries.
            while (entries.size > MAX_ENTRIES) entries.removeAt(entries.size - 1)
            persist()
            bumpVersion()
        } catch (_: Exception) {
            // best effort
        }
    }

    /** Items that are started but not finished, newest first. */
    fun getContinueWatching(): List<WatchEntry> =
        entries.filter { it.percent >= STARTED_THRESHOLD && it.percent < FINISHED_THRESHOLD }
            .sortedByDescending { it.updatedAt }

    /** All recorded items, newest first. */
    fun getRecent(): List<WatchEntry> = entries.sortedByDescending { it.updatedAt }

    /** All recorded items, most-played first. */
    fun getMostWatched(): List<WatchEntry> = entries.sortedByDescending { it.playCount }

    /** 0..1 progress for a URL, or null if we have no record. */
    fun progressPercent(url: String): Float? =
        entries.firstOrNull { it.url == url }?.percent

    /** 0..1 progress for any source/profile, or null if we have no record. */
    fun progressPercent(channel: Channel): Float? {
        val key = mediaKey(channel)
        return entries.firstOrNull { it.mediaKey == key || it.url == channel.url }?.percent
    }

    /** Saved millisecond position for a channel, or null. */
    fun resumePositionMs(channel: Channel): Long? {
        val key = mediaKey(channel)
        // The first match is the most recently updated one while the list is newest-first.
        return entries.firstOrNull {
            (it.mediaKey == key || it.url == channel.url) && !it.finished
        }?.positionMs
    }

    /** Saved millisecond position for a URL, or null if no record or finished. */
    fun resumePositionMs(url: String): Long? {
        return entries.firstOrNull { it.url == url && !it.finished }?.positionMs
    }

    private fun mediaKey(channel: Channel): String = stableMediaKey(channel.name, channel.group)

    /**
     * Trimmed and lower-cased with Locale.ROOT so matching does not depend on the device locale.
     * Name " Movie " in group "Films" gives "films\nmovie".
     */
    private fun stableMediaKey(name: String, group: String): String =
        "${group.trim()}\n${name.trim()}".lowercase(Locale.ROOT)

    fun size(): Int = entries.size

    fun clear() {
        entries.clear()
        secureStore?.remove()
        prefs?.edit()?.remove(KEY_ENTRIES)?.apply()
        bumpVersion()
    }

    /** Remove only entries that are in the "Continue Watching" band. */
    fun clearContinueWatching() {
        try {
            val before = entries.size
            // This uses the same band as getContinueWatching, so finished and barely started
            // entries survive.
            entries.removeAll { it.percent >= STARTED_THRESHOLD && it.percent < FINISHED_THRESHOLD }
            if (entries.size != before) {
                persist()
                bumpVersion()
            }
        } catch (_: Exception) {
            // best effort
        }
    }

    /** Serialize the current entries as a JSON string for export. */
    @Throws(JSONException::class)
    fun exportJson(): String {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(JSONObject().apply {
                put("url", e.url)
                put("name", e.name)
                put("group", e.group)
                put("logo", e.logo)
                put("pos", e.positionMs)
                put("dur", e.durationMs)
                put("ts", e.updatedAt)
                put("cnt", e.playCount)
                put("key", e.mediaKey)
            })
        }
        return arr.toString()
    }

    /** Merge [raw] (produced by [exportJson]) into the store. Entries matching
     * by media key or URL keep the one with the larger `updatedAt`. Returns true on full success. */
    fun importJson(raw: String): Boolean {
        return try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val name = o.optString("name")
                val group = o.optString("group")
                val incoming = WatchEntry(
                    url = o.optString("url"),
                    name = name,
                    group = group,
                    logo = o.optString("logo"),
                    positionMs = o.optLong("pos"),
                    durationMs = o.optLong("dur"),
                    updatedAt = o.optLong("ts"),
                    playCount = o.optInt("cnt", 1),
                    mediaKey = o.optString("key").ifBlank { stableMediaKey(name, group) }
                )
                val idx = entries.indexOfFirst {
                    it.mediaKey == incoming.mediaKey || it.url == incoming.url
                }
                if (idx >= 0) {
                    // Strictly greater, so on a tie the local entry wins.
                    if (incoming.updatedAt > entries[idx].updatedAt) {
                        // The incoming entry replaces the local one whole, including its play
                        // count. Counts are not summed.
                        entries[idx] = incoming
                    }
                } else {
                    entries.add(incoming)
                }
            }
            // Imported entries are appended unsorted, so the list is re-sorted before trimming to
            // keep the newest 100. Entries without "ts" load as 0 and sort last.
            if (entries.size > 1) entries.sortByDescending { it.updatedAt }
            while (entries.size > MAX_ENTRIES) entries.removeAt(entries.size - 1)
            persist()
            bumpVersion()
            true
        } catch (_: Exception) {
            // Entries merged before the failure stay in memory, but they are not persisted and
            // version is not bumped.
            false
        }
    }

    data class WatchEntry(
        val url: String,
        val name: String,
        val group: String,
        val logo: String,
        val positionMs: Long,
        val durationMs: Long,
        val updatedAt: Long,
        val playCount: Int,
        val mediaKey: String = stableMediaKey(name, group)
    ) {
        /**
         * For example, 2_700_000 ms of 5_400_000 ms gives 0.5. A zero duration gives 0, which
         * keeps the entry out of Continue Watching.
         */
        val percent: Float get() =
            if (durationMs > 0) (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
            else 0f

        /**
         * Finished entries yield no resume position, so playback starts from the beginning.
         */
        val finished: Boolean get() = percent >= FINISHED_THRESHOLD
    }
}
