/*
 * Probes a URL with one GET request and counts any 2xx or 3xx status as reachable; blank input,
 * any thrown exception or another status gives false.
 */
package com.eltedor.silatvpro

import java.net.HttpURLConnection
import java.net.URL

internal fun isUrlReachable(url: String): Boolean {
    if (url.isBlank()) return false
    var opened: HttpURLConnection? = null
    return try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        conn.requestMethod = "GET"
        conn.instanceFollowRedirects = true
        // Stored before responseCode is read, so the finally block can still disconnect when the
        // request throws.
        opened = conn
        val code = conn.responseCode
        code in 200..399
    } catch (e: Exception) {
        false
    } finally {
        // The connection is closed on every path; close errors are ignored.
        try {
            opened?.disconnect()
        } catch (e: Exception) {
        }
    }
}
