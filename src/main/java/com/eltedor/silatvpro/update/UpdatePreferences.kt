/*
 * Keeps update state in a private SharedPreferences file: the automatic-check switch, which
 * defaults to on, the last acknowledged version, and a pending download id paired with its
 * manifest JSON. Every write uses apply(), so the new value is visible to reads at once while the
 * disk write finishes in the background.
 */
package com.eltedor.silatvpro.update

import android.content.Context
import android.content.SharedPreferences

class UpdatePreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("silatv_update_prefs", Context.MODE_PRIVATE)

    var automaticCheckEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTOMATIC_CHECK, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTOMATIC_CHECK, value).apply()

    /**
     * On the first call it only records the current version and returns false. After that it
     * returns true while the current version is above the stored one; for example, stored 41 and
     * current 42 give true until acknowledgeVersion(42) is called.
     */
    fun shouldShowSuccess(currentVersionCode: Long): Boolean {
        if (!prefs.contains(KEY_LAST_ACKNOWLEDGED_VERSION)) {
            prefs.edit().putLong(KEY_LAST_ACKNOWLEDGED_VERSION, currentVersionCode).apply()
            return false
        }
        val last = prefs.getLong(KEY_LAST_ACKNOWLEDGED_VERSION, currentVersionCode)
        return currentVersionCode > last
    }

    fun acknowledgeVersion(versionCode: Long) {
        prefs.edit().putLong(KEY_LAST_ACKNOWLEDGED_VERSION, versionCode).apply()
    }

    var pendingDownloadId: Long
        get() = prefs.getLong(KEY_PENDING_DL_ID, -1L)
        set(value) = prefs.edit().putLong(KEY_PENDING_DL_ID, value).apply()

    var pendingManifestJson: String?
        get() = prefs.getString(KEY_PENDING_MANIFEST, null)
        set(value) = prefs.edit().putString(KEY_PENDING_MANIFEST, value).apply()

    fun clearPendingDownload() {
        // Both keys are removed in one edit, so the id and its manifest are cleared together.
        prefs.edit().remove(KEY_PENDING_DL_ID).remove(KEY_PENDING_MANIFEST).apply()
    }

    private companion object {
        const val KEY_AUTOMATIC_CHECK = "automatic_check_enabled"
        const val KEY_LAST_ACKNOWLEDGED_VERSION = "last_acknowledged_version_code"
        const val KEY_PENDING_DL_ID = "pending_download_id"
        const val KEY_PENDING_MANIFEST = "pending_manifest_json"
    }
}
