package com.eltedor.silatvpro.provider

/**
 * Aynı başlık altında, farklı kaynaklardan gelen birden fazla sonucun
 * birleşik görünümü.
 */
data class ResultGroup(
    val key: String,
    val title: String,
    val year: Int?,
    val thumbnailUrl: String?,
    val description: String?,
    val results: List<OnlineResult>
) {
    /**
     * Each source appears once, in the order it first occurs.
     */
    val sourceNames: List<String> get() = results.map { it.sourceName }.distinct()
}
