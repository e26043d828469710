package com.eltedor.silatvpro.provider

/** A single online catalog candidate plus where it came from (for diagnostics + grouping). */
data class OnlineResult(
    val sourceId: String,
    val sourceName: String,
    val item: SourceItem,
)
