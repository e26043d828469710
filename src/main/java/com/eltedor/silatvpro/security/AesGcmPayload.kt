/*
 * One AES-GCM result: the generated IV plus the ciphertext, with its tag appended.
 */
package com.eltedor.silatvpro.security

internal data class AesGcmPayload(val iv: ByteArray, val ciphertext: ByteArray)
