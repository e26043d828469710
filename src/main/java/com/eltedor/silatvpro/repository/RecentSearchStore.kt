/*
 * Keeps up to ten recent search queries, newest first, in memory and as a JSON array in
 * SharedPreferences. Each public method takes a Context and calls ensure first, so storage is
 * bound and loaded lazily on first use. add, getAll and clear swallow exceptions. add and clear
 * bump version, which is Compose state, after a change.
 */
package com.eltedor.silatvpro.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray

/**
 * Son aramaları kalıcı tutan basit depo (SharedPreferences + JSON).
 * En fazla [MAX] farklı arama, yeniden aranınca başa taşınır.
 * Değişim version sayacıyla Compose'a yansır.
 */
object RecentSearchStore {

    private const val MAX = 10
    private const val MIN_LEN = 2
    private const val KEY = "queries"
    private const val PREFS_NAME = "sila_tv_recent_searches"

    private var prefs: SharedPreferences? = null
    private val items = mutableListOf<String>()
    /**
     * After the first load, the in-memory list is the source of truth and is never re-read.
     */
    private var loaded = false

    var version by mutableStateOf(0)
        private set

    private fun ensure(context: Context) {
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
        items.clear()
        val raw = prefs?.getString(KEY, null) ?: return
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Entries are trimmed and empty ones dropped. Malformed JSON leaves the list
                // empty.
                val s = arr.optString(i).trim()
                if (s.isNotEmpty()) items.add(s)
            }
        } catch (_: Exception) {
            items.clear()
        }
    }

    private fun persist() {
        try {
            // Rewrites the whole list each time. apply writes without blocking.
            prefs?.edit()?.putString(KEY, JSONArray(items).toString())?.apply()
        } catch (_: Exception) {
        }
    }

    /** Aramayı kaydet — yinelenen varsa başa taşır, en fazla [MAX] tutar. */
    fun add(context: Context, queryRaw: String) {
        val q = queryRaw.trim()
        // Queries shorter than two characters after trimming, such as " a ", are ignored.
        if (q.length < MIN_LEN) return
        try {
            ensure(context)
            // Duplicates are found ignoring case: adding "Haber" when "haber" is stored removes
            // the old entry and puts "Haber" at the front.
            items.removeAll { it.equals(q, ignoreCase = true) }
            items.add(0, q)
            // Drops the oldest entries from the end. With ten stored, a new query pushes out the
            // last one.
            while (items.size > MAX) items.removeAt(items.size - 1)
            persist()
            version++
        } catch (_: Exception) {
        }
    }

    fun getAll(context: Context): List<String> {
        return try {
            ensure(context)
            // Returns a copy, so callers cannot change the internal list.
            items.toList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun clear(context: Context) {
        try {
            ensure(context)
            // Clearing an empty list neither writes nor bumps version.
            if (items.isNotEmpty()) {
                items.clear()
                persist()
                version++
            }
        } catch (_: Exception) {
        }
    }
}
