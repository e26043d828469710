package com.eltedor.silatvpro

import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.data.M3uParser
import com.eltedor.silatvpro.model.Channel
import java.net.HttpURLConnection
import java.net.URL

private fun MainViewModel.loadPlaylistContents(url: String): Pair<List<Channel>, String?> {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 15000
    conn.readTimeout = 20000
    // Timeouts are 15 s to connect and 20 s per read.
    conn.instanceFollowRedirects = true
    conn.setRequestProperty("User-Agent", "SilaTVPRO/4.0.2 (Android; SilaTV Player)")
    val result = try {
        conn.inputStream.bufferedReader().use { M3uParser.parse(it) }
    } finally {
        // Runs even if parsing throws; disconnect errors are swallowed so they cannot hide the
        // parse result or error.
        try { conn.disconnect() } catch (_: Exception) {}
    }
    val headerEpg = if (epgUrlInput.isBlank()) M3UEnrichment.extractEpgUrl(result.headerLine) else null
    return result.channels to headerEpg
}
