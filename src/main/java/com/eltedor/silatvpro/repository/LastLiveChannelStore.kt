/*
 * Remembers a single last-watched live channel as name, group, tvgId and logo, held in memory and
 * stored as one JSON string in SharedPreferences. init must run first: it binds the preferences
 * once and reads the stored record once. Until then save does nothing, and get and resolve see no
 * record. save and clear bump the Compose-observed version so the UI re-reads. resolve maps the
 * saved record back onto a channel in a current list.
 */
package com.eltedor.silatvpro.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eltedor.silatvpro.model.Channel
import org.json.JSONObject

/**
 * Son izlenen CANLI kanalı tek bir yerde hatırlar — canlı kanala "kaldığım yerden"
 * dönme.
 */
object LastLiveChannelStore {

    private const val PREFS_NAME = "sila_tv_last_live"
    private const val KEY_RECORD = "last_live"

    data class Saved(
        val name: String,
        val group: String,
        val tvgId: String,
        val logo: String
    )

    private var prefs: SharedPreferences? = null
    private var cached: Saved? = null
    /**
     * Guards load so later init calls do not re-read storage over the in-memory record.
     */
    private var loaded = false

    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        if (!loaded) {
            load()
            loaded = true
        }
    }

    private fun load() {
        try {
            val p = prefs ?: return
            val raw = p.getString(KEY_RECORD, null) ?: return
            val o = JSONObject(raw)
            val s = Saved(
                o.optString("name"), o.optString("group"),
                o.optString("tvgId"), o.optString("logo")
            )
            // A blank name means no record. Missing JSON keys become empty strings through
            // optString.
            cached = if (s.name.isBlank()) null else s
        } catch (_: Exception) {
            cached = null
        }
    }

    fun save(channel: Channel) {
        val p = prefs ?: return
        try {
            val s = Saved(channel.name, channel.group, channel.tvgId, channel.logo)
            // Skips a blank name or an unchanged record, so saving the same channel again causes
            // no write and no version change.
            if (s.name.isBlank() || s == cached) return
            cached = s
            p.edit().putString(KEY_RECORD, JSONObject()
                .put("name", s.name).put("group", s.group)
                .put("tvgId", s.tvgId).put("logo", s.logo).toString()).apply()
            version++
        } catch (_: Exception) {
        }
    }

    fun get(): Saved? = cached

    /** Önce tvgId ile eşleşme, bulunamazsa ad+kategori. Anlık listede bulunamazsa null. */
    fun resolve(channels: List<Channel>): Channel? {
        val s = cached ?: return null
        // Channels with a blank tvgId never match by id. If the saved tvgId is blank, only the
        // fallback runs: a saved name "X" with group "G" returns the first channel with that exact
        // name and group.
        val byId = if (s.tvgId.isNotBlank())
            channels.firstOrNull { it.tvgId.isNotBlank() && it.tvgId == s.tvgId }
        else null
        return byId ?: channels.firstOrNull { it.name == s.name && it.group == s.group }
    }

    fun clear() {
        cached = null
        prefs?.edit()?.remove(KEY_RECORD)?.apply()
        version++
    }

    /**
     * Changes only after a new record is written or a clear, so readers recompose just then.
     */
    var version by mutableStateOf(0)
        private set
}
