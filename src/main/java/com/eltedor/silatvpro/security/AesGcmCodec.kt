/*
 * Encrypts a UTF-8 string with AES-GCM under a given key and decrypts it again. encrypt returns
 * the IV the cipher chose together with the ciphertext, and decrypt needs both.
 */
package com.eltedor.silatvpro.security

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

internal object AesGcmCodec {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    fun encrypt(value: String, key: SecretKey): AesGcmPayload {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return AesGcmPayload(cipher.iv, cipher.doFinal(value.toByteArray(Charsets.UTF_8)))
    }

    fun decrypt(payload: AesGcmPayload, key: SecretKey): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length of 128 bits must match encryption; a wrong key or altered bytes make
        // doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, payload.iv))
        return String(cipher.doFinal(payload.ciphertext), Charsets.UTF_8)
    }
}
