/*
 * Keeps the app-wide theme mode as Compose-observed state, loading it once from shared preferences
 * in init and writing each change in set.
 */
package com.eltedor.silatvpro.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Uygulama-geneli tema modu: Compose'un gözlemlediği bir durum +
 * basit SharedPreferences kalıcılığı.
 */
object ThemeController {

    private const val PREFS = "sila_tv_prefs"
    private const val KEY = "app_theme"

    enum class Mode(val key: String) {
        DARK("dark"), LIGHT("light"), SYSTEM("system"), BLACK("black");

        companion object {
            /**
             * An unknown or null key falls back to DARK, so a missing preference yields DARK.
             */
            fun fromKey(k: String?): Mode = entries.firstOrNull { it.key == k } ?: DARK
        }
    }

    var mode: Mode by mutableStateOf(Mode.DARK)
        private set

    private var loaded = false

    /** Kaydedilmiş modu yalnız ilk çağrıda yükler. */
    fun init(context: Context) {
        // Repeated init calls return early, so they cannot overwrite a mode already changed by
        // set.
        if (loaded) return
        mode = Mode.fromKey(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null))
        loaded = true
    }

    fun set(context: Context, newMode: Mode) {
        mode = newMode
        // apply() commits asynchronously, while mode has already changed, so the UI updates first.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, newMode.key).apply()
    }
}
