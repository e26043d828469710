/*
 * Turns a text into a JSON envelope and back using a passphrase-derived AES key. encrypt draws a
 * fresh salt and IV, derives the key with deriveKey, seals the UTF-8 bytes with AES-GCM and stores
 * every parameter Base64-encoded next to the ciphertext. decrypt reads those fields back, derives
 * the key again from the stored salt and iteration count, and turns any failure into null.
 */
package com.eltedor.silatvpro.backup

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * AES‑256‑GCM + PBKDF2‑WithHmacSHA256 kapsayıcı. Parola baytları ile anahtar
 * türetilir; çıktı bir JSON metin kapsayıcısıdır.
 * Parolalar asla saklanmaz/gömülmez.
 */
object BackupCodec {

    const val ENVELOPE_VERSION = 1
    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256
    private const val GCM_TAG_BITS = 128

    /** [plaintext]'i [passphrase] ile şifreler, taşıma metnini döndürür. */
    fun encrypt(plaintext: String, passphrase: CharArray): String {
        // A new salt per call gives a new key even for the same passphrase, so the salt must
        // travel in the envelope.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val key = deriveKey(passphrase, salt, ITERATIONS)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        // GCM appends its 128-bit tag, so ct is 16 bytes longer than the UTF-8 plaintext.
        val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return JSONObject()
            .put("v", ENVELOPE_VERSION)
            .put("kdf", "PBKDF2WithHmacSHA256")
            .put("it", ITERATIONS)
            .put("salt", b64(salt))
            .put("iv", b64(iv))
            .put("ct", b64(ct))
            .toString()
    }

    /**
     * [envelope]'u [passphrase] ile çözer. Parola yanlış/bozuk dosyada null döner.
     */
    fun decrypt(envelope: String, passphrase: CharArray): String? {
        return try {
            val o = JSONObject(envelope)
            // optInt yields 0 when "v" is missing or not a number, so such envelopes are rejected
            // before any key derivation.
            if (o.optInt("v") != ENVELOPE_VERSION) return null
            val salt = o.getString("salt").unb64()
            val iv = o.getString("iv").unb64()
            val ct = o.getString("ct").unb64()
            // An envelope without "it" is read with the current ITERATIONS value.
            val iterations = o.optInt("it", ITERATIONS)
            val key = deriveKey(passphrase, salt, iterations)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            String(cipher.doFinal(ct), Charsets.UTF_8)
        } catch (_: Exception) {
            null // yanlış parola (GCM etiketi tutmaz) veya bozuk kapsayıcı
        }
    }

    private fun deriveKey(passphrase: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // KEY_BITS of 256 makes the derived key 32 bytes, which selects AES-256.
        val spec = PBEKeySpec(passphrase, salt, iterations, KEY_BITS)
        return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
    }

    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun String.unb64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
}
