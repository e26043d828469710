package com.eltedor.silatvpro.data.stats

import android.content.Context

/**
 * Usage ping that MainActivity sends on every resume. The app names no statistics host, so
 * there is nowhere to send it: [ping] sends nothing (and [AnonymousId] stays unread).
 */
object UsageStatsClient {
    @Suppress("UNUSED_PARAMETER")
    suspend fun ping(context: Context) {
    }
}
