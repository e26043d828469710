package com.eltedor.silatvpro

import android.net.Uri
import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.data.M3uParser
import com.eltedor.silatvpro.model.Channel
import java.io.IOException

private fun MainViewModel.loadLocalFileContents(uri: Uri): Pair<List<Channel>, String?> {
    // A null stream is turned into an IOException so callers handle it like any read failure.
    val input = appContext.contentResolver.openInputStream(uri)
        ?: throw IOException("openInputStream null")
    val result = input.bufferedReader().use { M3uParser.parse(it) }
    // The header EPG URL is used only when none is set, so an existing setting is never
    // overridden.
    val headerEpg = if (epgUrlInput.isBlank()) M3UEnrichment.extractEpgUrl(result.headerLine) else null
    return result.channels to headerEpg
}
