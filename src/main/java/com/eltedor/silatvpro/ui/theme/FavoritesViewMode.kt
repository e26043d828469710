package com.eltedor.silatvpro.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * Favorites mosaic orientation.
 *
 * VERTICAL  -> the "vertical" layout (the default).
 * HORIZONTAL-> the "horizontal" layout.
 *
 * The choice is persisted across launches via the SharedPreferences key
 * reserved for it.
 */
object FavoritesViewMode {

    private const val PREFS = "sila_tv_prefs"
    private const val KEY = "fav_view_mode"

    enum class Mode(val key: String) {
        VERTICAL("vertical"),
        HORIZONTAL("horizontal");

        companion object {
            fun fromKey(k: String?): Mode =
                entries.firstOrNull { it.key == k } ?: VERTICAL
        }
    }

    /** Observable Compose-wise so the toggle button & grid react to the change. */
    private val state = mutableStateOf(Mode.VERTICAL)

    val mode: Mode get() = state.value

    private var loaded = false

    /** Read the persisted choice from disk exactly once. */
    fun init(context: Context) {
        if (loaded) return
        val saved = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        state.value = Mode.fromKey(saved)
        loaded = true
    }

    fun set(context: Context, newMode: Mode) {
        state.value = newMode
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, newMode.key).apply()
    }

    fun toggle(context: Context) {
        set(context, if (mode == Mode.VERTICAL) Mode.HORIZONTAL else Mode.VERTICAL)
    }
}
