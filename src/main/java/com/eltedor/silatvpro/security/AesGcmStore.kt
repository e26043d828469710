/*
 * Keeps one string AES-GCM-encrypted in a private preferences file, under a key held in the
 * Android Keystore by alias. write encrypts through AesGcmCodec, saves the IV and ciphertext as
 * Base64 beside a format version, then reads back to confirm. read turns a missing, wrong-version
 * or undecryptable record into null. The key is looked up on every call and created the first time
 * it is missing. read, write and remove are synchronized on the instance.
 */
package com.eltedor.silatvpro.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AesGcmStore(
    context: Context,
    prefsName: String,
    private val keyAlias: String,
) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        prefsName,
        Context.MODE_PRIVATE,
    )

    @Synchronized
    fun read(): String? {
        val version = prefs.getInt(KEY_VERSION, 0)
        val ivText = prefs.getString(KEY_IV, null)
        val cipherText = prefs.getString(KEY_CIPHERTEXT, null)
        // An absent version reads as 0, so any version other than 1, or a blank field, counts as
        // no value.
        if (version != FORMAT_VERSION || ivText.isNullOrBlank() || cipherText.isNullOrBlank()) {
            return null
        }
        // Bad Base64, a replaced key or altered data all end as null rather than an exception.
        return runCatching {
            AesGcmCodec.decrypt(
                AesGcmPayload(
                    Base64.decode(ivText, Base64.NO_WRAP),
                    Base64.decode(cipherText, Base64.NO_WRAP),
                ),
                secretKey(),
            )
        }.getOrNull()
    }

    @Synchronized
    fun write(value: String): Boolean = runCatching {
        val payload = AesGcmCodec.encrypt(value, secretKey())
        val ivText = Base64.encodeToString(payload.iv, Base64.NO_WRAP)
        val cipherText = Base64.encodeToString(payload.ciphertext, Base64.NO_WRAP)
        // commit writes synchronously, so the nested read sees the new record; that read is
        // reentrant under the same lock. Success needs both the commit and a matching read-back.
        prefs.edit()
            .putInt(KEY_VERSION, FORMAT_VERSION)
            .putString(KEY_IV, ivText)
            .putString(KEY_CIPHERTEXT, cipherText)
            .commit() && read() == value
    }.getOrDefault(false)

    @Synchronized
    fun remove() {
        // Clears every key in this file, not only the three record keys.
        prefs.edit().clear().commit()
    }

    fun hasEncryptedValue(): Boolean =
        prefs.contains(KEY_VERSION) && prefs.contains(KEY_IV) &&
            prefs.contains(KEY_CIPHERTEXT)

    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        // A newly generated key cannot decrypt records made with a lost one, so read then returns
        // null for them.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val FORMAT_VERSION = 1
        private const val KEY_VERSION = "format_version"
        private const val KEY_IV = "iv"
        private const val KEY_CIPHERTEXT = "ciphertext"
    }
}
