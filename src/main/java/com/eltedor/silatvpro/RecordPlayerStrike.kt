/*
 * Records a player strike for a URL, hard or not, in the health store kept under the cache
 * directory, swallowing any exception.
 */
package com.eltedor.silatvpro

import android.content.Context

import com.eltedor.silatvpro.data.world.WorldTvHealthStore

internal suspend fun recordPlayerStrike(
    context: Context,
    url: String,
    hard: Boolean
) {
    runCatching {
        WorldTvHealthStore.recordPlayerStrike(
            context.cacheDir,
            url,
            hard
        )
    }
}
