package com.eltedor.silatvpro.ui.screens

/** Platform satırları için yardımcı veri yapısı. */
private data class PlatformRowEntry(
    val id: String,
    val title: String,
    val imageUrl: String,
    val year: Int?
)
