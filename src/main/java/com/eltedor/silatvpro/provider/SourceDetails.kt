package com.eltedor.silatvpro.provider

/** Media details for a source: the item plus its episode list (if a series). */
data class SourceDetails(
    val item: SourceItem,
    val episodes: List<SourceItem>,
    val excludedCount: Int = 0
)
