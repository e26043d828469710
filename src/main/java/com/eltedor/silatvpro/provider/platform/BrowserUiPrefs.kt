/*
 * Reads and writes the TV browser's single auto-hide toolbar flag in a private SharedPreferences
 * file. Both calls swallow exceptions, and a failed or missing read yields false.
 */
package com.eltedor.silatvpro.provider.platform

import android.content.Context
import android.util.Log

/**
 * TV web tarayıcısının UI tercihleri (araç çubuğunu otomatik gizleme gibi).
 */
object BrowserUiPrefs {
    private const val FILE = "silatv_browser_ui"
    private const val KEY_AUTO_HIDE = "auto_hide_bar"

    fun autoHide(context: Context): Boolean = try {
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTO_HIDE, false)
    } catch (_: Exception) {
        false
    }

    fun setAutoHide(context: Context, value: Boolean) {
        try {
            context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_AUTO_HIDE, value).apply()
            // Logged only after apply has been queued, and apply writes to disk asynchronously.
            Log.d("SilaBar", "otomatik gizleme ayarı kaydedildi: $value")
        } catch (_: Exception) {
        }
    }
}
