package com.eltedor.silatvpro.provider.platform

import android.content.Context
import com.eltedor.silatvpro.provider.OpenModeStore

/**
 * [OpenModeStore]'un uygulama-içi gerçekleştirimi: açılış modu değeri
 * `silatv_online_sources` tercihlerinde düz metin olarak okunur/yazılır.
 */
class SharedPrefsOpenModeStore(context: Context) : OpenModeStore {

    /**
     * This file is shared with SharedPrefsSourceStore, so the two classes' keys must stay
     * distinct.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("silatv_online_sources", Context.MODE_PRIVATE)

    override fun read(): String? = prefs.getString(KEY, null)

    // commit(): değer, çağrı dönmeden önce diske yazılır.
    override fun write(value: String) {
        // A false result from commit() is ignored.
        prefs.edit().putString(KEY, value).commit()
    }

    private companion object {
        const val KEY = "open_mode_v1"
    }
}
