package com.eltedor.silatvpro.provider

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A compact, URL-safe identifier for one discovered result, recording which provider
 * and item it came from. Uses a custom scheme that can never collide with a real
 * `http(s)` media URL.
 */
object SourceRef {
    const val SCHEME = "silasrc"

    /**
     * Both parts are encoded, so a '/' inside an id becomes %2F and cannot split the ref. Empty
     * ids produce a ref that parse rejects.
     */
    @Throws(UnsupportedEncodingException::class)
    fun format(providerId: String, itemId: String): String =
        "$SCHEME://${enc(providerId)}/${enc(itemId)}"

    /** Returns `(providerId, itemId)` or null if [ref] is not a source reference. */
    @Throws(UnsupportedEncodingException::class)
    fun parse(ref: String): Pair<String, String>? {
        // The prefix match is case-sensitive.
        if (!ref.startsWith("$SCHEME://")) return null
        val rest = ref.substring("$SCHEME://".length)
        val parts = rest.split('/')
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null
        return try {
            // Decoding turns %20 or '+' into a space; a malformed % escape throws
            // IllegalArgumentException, which is caught below and returns null.
            val p = URLDecoder.decode(parts[0], "UTF-8")
            val i = URLDecoder.decode(parts[1], "UTF-8")
            if (p.isEmpty() || i.isEmpty()) null else p to i
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    // URLEncoder turns a space into '+'; encode it as %20 instead.
    @Throws(UnsupportedEncodingException::class)
    private fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
