package com.eltedor.silatvpro.provider

/** Bir gömülü-oynatıcı sağlayıcısının kullanım koşulu. */
data class EmbedProviderTerm(
    val name: String,
    val source: String,
    /** Koşuldan çıkan çekirdek kısıt (yalnız resmî gömülü oynatıcı). */
    val rule: String
) {
    /** Hiçbir gömülü-oynatıcı sağlayıcısı Media3'e akış verilmesine izin vermez. */
    val allowsMedia3: Boolean = false
}
