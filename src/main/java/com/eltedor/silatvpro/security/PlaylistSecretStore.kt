/*
 * Wraps an AesGcmStore for the playlist secret and moves a cleartext legacy value into it.
 * readOrMigrate passes the encrypted value, record presence and legacy value to
 * migratePlaylistSecret, then acts on the result.
 */
package com.eltedor.silatvpro.security

import android.content.Context
import android.content.SharedPreferences

internal class PlaylistSecretStore(context: Context) {
    private val encrypted = AesGcmStore(
        context,
        SECURE_PREFS,
        KEY_ALIAS,
    )
    /**
     * Set only by readOrMigrate, and reflects its latest call.
     */
    var decryptionFailed = false
        private set

    fun read(): String? = encrypted.read()
    fun write(value: String): Boolean = encrypted.write(value)

    fun readOrMigrate(
        legacy: SharedPreferences,
        legacyKey: String,
        fallback: String,
    ): String {
        val migration = migratePlaylistSecret(
            secureValue = encrypted.read(),
            secureRecordExists = encrypted.hasEncryptedValue(),
            legacyValue = legacy.getString(legacyKey, null),
            fallback = fallback,
            writeAndVerify = encrypted::write,
        )
        if (migration.removeLegacy) {
            // commit is synchronous, so the cleartext is gone before the value is returned.
            legacy.edit().remove(legacyKey).commit()
        }
        decryptionFailed = migration.secureReadFailed
        return migration.value
    }

    companion object {
        const val SECURE_PREFS = "sila_tv_playlist_secret"
        private const val KEY_ALIAS = "silatv_playlist_aes_v1"
    }
}
