package com.eltedor.silatvpro.plugin

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale

/**
 * Catalog signature and manifest digest helpers. Keys are Base64 X.509 (SubjectPublicKeyInfo)
 * P-256 public keys, optionally in PEM armour; signatures are Base64 DER ECDSA over SHA-256.
 */
object PluginCrypto {

    private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")

    fun parseP256PublicKey(text: String): PublicKey? = try {
        val b64 = text.lines().filterNot { it.startsWith("-----") }.joinToString("").filterNot { it.isWhitespace() }
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))
        (key as? ECPublicKey)?.takeIf { it.params.curve.field.fieldSize == 256 }
    } catch (e: Exception) {
        null
    }

    /** True when [signature] verifies [bytes] under any of [keys]; unusable keys are skipped. */
    fun verifyEcdsaP256(bytes: ByteArray, signature: String, keys: List<String>): Boolean {
        val sig = try { Base64.getDecoder().decode(signature.trim()) } catch (e: IllegalArgumentException) { return false }
        return keys.any { text ->
            val key = parseP256PublicKey(text) ?: return@any false
            try {
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key)
                    update(bytes)
                    verify(sig)
                }
            } catch (e: Exception) {
                false
            }
        }
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /** Case-insensitive, constant-time comparison of two hex digests. */
    fun sha256Equals(a: String, b: String): Boolean =
        isSha256Hex(a) && isSha256Hex(b) &&
            MessageDigest.isEqual(a.lowercase(Locale.ROOT).toByteArray(), b.lowercase(Locale.ROOT).toByteArray())

    fun isSha256Hex(s: String): Boolean = SHA256_HEX.matches(s)
}
