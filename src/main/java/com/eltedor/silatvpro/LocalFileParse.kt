/*
 * Reads a local M3U file from a content URI as UTF-8 and parses it into channels, paired with the
 * header's EPG URL when no EPG URL is set yet.
 */
package com.eltedor.silatvpro

import android.net.Uri
import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.data.M3uParser
import com.eltedor.silatvpro.model.Channel
import java.io.IOException

private class LocalFileParse(
    private val viewModel: MainViewModel,
    private val uri: Uri
) {
    suspend fun execute(): Pair<List<Channel>, String?> {
        // A null stream is turned into an IOException, so callers handle one failure path.
        val stream = viewModel.appContext.contentResolver.openInputStream(uri) ?: throw IOException("openInputStream null")
        val result = stream.bufferedReader(Charsets.UTF_8).use { M3uParser.parse(it) }

        val autoEpg = if (viewModel.epgUrlInput.isBlank()) M3UEnrichment.extractEpgUrl(result.headerLine) else null

        return Pair(result.channels, autoEpg)
    }
}
