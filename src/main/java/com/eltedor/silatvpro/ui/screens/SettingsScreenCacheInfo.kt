/*
 * Returns the cached playlist file's length in bytes and last-modified time, or null when it is
 * missing or reading it throws.
 */
package com.eltedor.silatvpro.ui.screens

import android.content.Context
import java.io.File

internal fun cacheInfo(ctx: Context): Pair<Long, Long>? = runCatching {
    val f = File(ctx.cacheDir, "playlist_cache.json")
    if (f.isFile) Pair(f.length(), f.lastModified()) else null
}.getOrNull()
