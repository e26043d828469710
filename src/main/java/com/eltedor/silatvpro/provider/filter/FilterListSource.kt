package com.eltedor.silatvpro.provider.filter

/**
 * Tek bir uzak filtre listesinin tanımı:
 *  - [url] pinli kaynak adresi.
 *  - [sha256Hex] indirilen ham içeriğin beklenen özeti.
 *  - [minRules] liste için beklenen asgari kural sayısı.
 *
 * EasyList çift lisanslı (GPL-3.0+ | CC BY-SA 3.0+).
 */
data class FilterListSource(
    val id: String,
    val name: String,
    val url: String,
    val sha256Hex: String,
    val sizeBytes: Int,
    val version: String,
    val license: String,
    val homepage: String,
    val attribution: String,
    val defaultEnabled: Boolean,
    val minRules: Int,
)
