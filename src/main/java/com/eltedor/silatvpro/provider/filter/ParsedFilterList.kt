package com.eltedor.silatvpro.provider.filter

/**
 * Bir liste metninin ayrıştırılmış hali.
 */
class ParsedFilterList(
    val listId: String,
    val network: List<NetworkFilter>,
    /** `$badfilter` kayıtları. */
    val badFilters: Set<String>,
    /** Kozmetik satırlar (ham metin). */
    val cosmeticLines: List<String>,
    val counts: Map<String, Int>,
    /** Saklanan satırlar; verilmezse boş. */
    val keptLines: List<String> = emptyList(),
)
