package com.eltedor.silatvpro.provider

/** Tek bir arama sayfasının sonucu. */
data class SearchPage(
    val items: List<SourceItem>,
    val totalFound: Int,
    val excludedCount: Int,
    val note: String? = null
)
