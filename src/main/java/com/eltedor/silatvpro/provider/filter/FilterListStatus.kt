package com.eltedor.silatvpro.provider.filter

/**
 * Liste başına durum raporu: kaynak, etkinlik, kurulum, kural sayıları ve
 * gerekçeye göre atlanan kurallar.
 */
class FilterListStatus(
    val source: FilterListSource,
    val enabled: Boolean,
    /** Listenin yerel kopyası var mı. */
    val installed: Boolean,
    val networkRules: Int,
    val cosmeticLines: Int,
    val skipped: Map<String, Int>,
    val error: String?,
) {
    /**
     * Sum of all per-reason skip counts, 0 when the map is empty.
     */
    val skippedTotal: Int get() = skipped.values.sum()
}
