package com.eltedor.silatvpro.data.stats

import android.content.Context
import java.util.UUID

object AnonymousId {
    private const val PREFS = "silatv_stats_prefs"
    private const val KEY_ID = "anon_id"
    private const val KEY_INSTALLED = "install_reported"

    /** Bu cihaz icin kalici rastgele UUID doner (ilk cagrilda uretilir). */
    fun get(context: Context): String {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank stored id counts as missing and is replaced with a new UUID.
        p.getString(KEY_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val fresh = UUID.randomUUID().toString()
        p.edit().putString(KEY_ID, fresh).apply()
        return fresh
    }

    /**
     * Uygulama ilk kez calisiyorsa true doner (ve isareti koyar).
     */
    fun consumeIsNewInstall(context: Context): Boolean {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns true only once until this preferences file is cleared, which also resets the id.
        if (p.getBoolean(KEY_INSTALLED, false)) return false
        p.edit().putBoolean(KEY_INSTALLED, true).apply()
        return true
    }
}
