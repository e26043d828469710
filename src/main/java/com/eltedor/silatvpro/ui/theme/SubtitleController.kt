/*
 * Holds the subtitle settings as Compose state, leaving parsing, defaults and serialisation to
 * SubtitleRules and persisting them as string entries in the shared preferences file. init loads
 * only once, while reload always rereads. update applies a transformation and writes every saved
 * key only when the result differs. reset restores the defaults and removes the stored keys.
 */
package com.eltedor.silatvpro.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object SubtitleController {

    private const val PREFS = "sila_tv_prefs"

    private var state by mutableStateOf(SubtitleRules.defaultState())

    internal val current: SubtitleRules.State get() = state

    private var loaded = false

    fun init(context: Context) {
        if (loaded) return
        reload(context)
    }

    fun reload(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A read that throws is treated as missing, so SubtitleRules falls back for that key.
        state = SubtitleRules.load { key -> runCatching { prefs.getString(key, null) }.getOrNull() }
        loaded = true
    }

    internal fun update(context: Context, transform: (SubtitleRules.State) -> SubtitleRules.State) {
        val next = transform(state)
        if (next == state) return
        state = next
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        for ((key, value) in SubtitleRules.save(next)) editor.putString(key, value)
        editor.apply()
    }

    fun reset(context: Context) {
        state = SubtitleRules.defaultState()
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        for (k in SubtitleRules.KEYS) editor.remove(k)
        editor.apply()
    }

}
