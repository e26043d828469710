/*
 * Stores a PIN as a salted SHA-256 digest in an AesGcmStore, and keeps the enabled flag and a JSON
 * list of locked category names in plain preferences. Until init runs, both are null, so every
 * method returns false or an empty set, or does nothing. setPin writes a JSON envelope of Base64
 * salt and hash. verify recomputes the digest with the stored salt. disable verifies first, then
 * deletes the envelope, clears the flag and unlocks all categories.
 */
package com.eltedor.silatvpro.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom

/**
 * Basit PIN yöneticisi.
 * PIN, tuzlu SHA-256 özeti olarak AES-GCM/Android Keystore ile aygıt-yerelinde saklanır.
 */
object PinManager {

    private const val PREFS = "sila_tv_pin"
    private const val KEY_ENABLED = "pin_enabled"
    private const val KEY_LOCKED = "locked_categories"
    private var prefs: SharedPreferences? = null
    private var store: AesGcmStore? = null

    fun init(context: Context) {
        // Only the first call takes effect; contexts passed in later calls are ignored.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            store = AesGcmStore(context, "${PREFS}_secure", "silatv_pin_aes_v1")
        }
    }

    /** PIN tanımlı ve aktif mi */
    fun isEnabled(): Boolean = prefs?.getBoolean(KEY_ENABLED, false) == true &&
        store?.read() != null

    /** PIN oluştur (ilk defa). En az 4 karakter gerekir. */
    fun setPin(pin: String): Boolean {
        val current = store ?: return false
        if (pin.length < 4) return false
        // A fresh salt on each call gives the same PIN a different hash every time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = digest(salt, pin)
        val envelope = org.json.JSONObject()
            .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .put("hash", Base64.encodeToString(hash, Base64.NO_WRAP))
            .toString()
        val stored = current.write(envelope)
        // The flag is set only after write confirmed the read-back; apply saves it asynchronously.
        if (stored) prefs?.edit()?.putBoolean(KEY_ENABLED, true)?.apply()
        return stored
    }

    /** PIN doğrula */
    fun verify(pin: String): Boolean {
        val current = store ?: return false
        val envelope = current.read() ?: return false
        return try {
            val json = org.json.JSONObject(envelope)
            val salt = Base64.decode(json.getString("salt"), Base64.NO_WRAP)
            val expected = Base64.decode(json.getString("hash"), Base64.NO_WRAP)
            // Malformed JSON or Base64 falls into the catch and returns false.
            java.security.MessageDigest.isEqual(expected, digest(salt, pin))
        } catch (_: Exception) { false }
    }

    /** PIN kaldır (doğrulama sonrası) */
    fun disable(pin: String): Boolean {
        if (!verify(pin)) return false
        store?.remove()
        prefs?.edit()?.putBoolean(KEY_ENABLED, false)?.remove(KEY_LOCKED)?.apply()
        return true
    }

    // ── Kategori kilit fonksiyonları ────────────────────────────────────

    fun lockedCategories(): Set<String> {
        return try {
            val json = prefs?.getString(KEY_LOCKED, null) ?: return emptySet()
            // Unparsable JSON yields an empty set, which leaves every category unlocked.
            val arr = org.json.JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (_: Exception) { emptySet() }
    }

    fun isLocked(categoryName: String): Boolean =
        lockedCategories().contains(categoryName)

    fun setLocked(categoryName: String, locked: Boolean) {
        // Calls for "HOME" are ignored, both when locking and when unlocking.
        if (categoryName == "HOME") return // ana ekran asla kilitlenemez
        val set = lockedCategories().toMutableSet()
        if (locked) set.add(categoryName) else set.remove(categoryName)
        prefs?.edit()?.putString(KEY_LOCKED, org.json.JSONArray(set.toList()).toString())?.apply()
    }

    // ── Internal ─────────────────────────────────────────────────────────

    private fun digest(salt: ByteArray, pin: String): ByteArray {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        // The salt goes in before the UTF-8 PIN bytes; setPin and verify both depend on this one
        // order.
        md.update(salt); md.update(pin.toByteArray())
        return md.digest()
    }
}
