package com.eltedor.silatvpro.provider.platform

import android.content.Context
import com.eltedor.silatvpro.provider.SourceStore

/**
 * [SourceStore]'un uygulama-içi gerçekleştirimi. Kaynak listesi JSON dizgisi olarak
 * `silatv_online_sources` tercihlerinde, uygulama bağlamıyla açılan grupta tutulur.
 */
class SharedPrefsSourceStore(context: Context) : SourceStore {

    /**
     * This file is shared with SharedPrefsOpenModeStore, so the two classes' keys must stay
     * distinct.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("silatv_online_sources", Context.MODE_PRIVATE)

    override fun read(): String? = prefs.getString(KEY, null)

    // commit(): değer, çağrı dönmeden önce diske yazılır.
    override fun write(json: String) {
        // A false result from commit() is ignored.
        prefs.edit().putString(KEY, json).commit()
    }

    private companion object {
        const val KEY = "sources_json_v1"
    }
}
