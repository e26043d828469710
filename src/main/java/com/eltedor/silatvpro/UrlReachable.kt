package com.eltedor.silatvpro

import java.net.HttpURLConnection
import java.net.URL

/**
 * URL erişilebilirlik kontrolü.
 *
 * Bağlantıyı gerçekten dener: başarılı HTTP yanıtı (2xx/3xx) → erişilebilir.
 */
internal fun checkUrlReachable(url: String): Boolean {
    if (url.isBlank()) return false
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Worst case is about 16 seconds: 8 to connect plus 8 waiting for the status.
            connectTimeout = 8_000
            readTimeout = 8_000
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "SilaTVPRO/4.0.2 (Android; SilaTV Player)")
        }
        val code = conn.responseCode
        // Redirects are followed, so a 3xx shows up only when one isn't followed; 4xx and 5xx
        // count as unreachable.
        code in 200..399
    } catch (_: Exception) {
        false
    } finally {
        try { conn?.disconnect() } catch (_: Exception) {}
    }
}
