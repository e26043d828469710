/*
 * Downloads an M3U playlist over HTTP, parses it as UTF-8 into channels, and pairs them with an
 * EPG URL taken from the playlist header when no EPG URL is set yet.
 */
package com.eltedor.silatvpro

import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.data.M3uParser
import com.eltedor.silatvpro.model.Channel
import java.net.HttpURLConnection
import java.net.URL

private class PlaylistParse(
    private val url: String,
    private val viewModel: MainViewModel
) {
    suspend fun execute(): Pair<List<Channel>, String?> {
        // Allows 15 s to connect and 20 s per read, following redirects.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = true
        }
        val autoEpg: String?
        val result = try {
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { M3uParser.parse(it) }
        } finally {
            // Runs even when parsing throws, and any disconnect error is swallowed so the parse
            // exception is the one that propagates.
            runCatching { conn.disconnect() }
        }

        // Only take the EPG URL from the playlist header when none is set yet
        autoEpg = if (viewModel.epgUrlInput.isBlank()) {
            M3UEnrichment.extractEpgUrl(result.headerLine)
        } else {
            null
        }

        return Pair(result.channels, autoEpg)
    }
}
