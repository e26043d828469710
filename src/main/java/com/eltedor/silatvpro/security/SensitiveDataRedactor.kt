/*
 * Masks URLs in strings and exception messages, keeping only the scheme: text() finds each URL by
 * pattern and hands it to url(), and throwable() sends its message through text().
 */
package com.eltedor.silatvpro.security

import java.net.URI

object SensitiveDataRedactor {
    private val urlPattern =
        Regex("""(?i)(?:https?|rtmps?|rtsp|acestream)://[^\s\]\[<>()\"]+""")

    fun url(value: String?): String =
        if (value.isNullOrBlank()) {
            "<empty>"
        } else {
            runCatching {
                val scheme = URI(value).scheme?.lowercase() ?: "unknown"
                "$scheme://<redacted>"
            }.getOrElse { "<redacted-url>" }
        }

    fun text(value: String?): String =
        value
            .orEmpty()
            .takeIf { it.isNotBlank() }
            ?.replace(urlPattern) { match -> url(match.value) }
            .orEmpty()

    fun throwable(value: Throwable): String {
        val type = value::class.java.simpleName
        // Null or blank messages become no-message.
        val message = text(value.message).ifBlank { "no-message" }
        return "$type: $message"
    }
}
