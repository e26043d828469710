package com.eltedor.silatvpro.provider

/**
 * Provider'ın ne sunduğunun bildirimi — UI buna göre ne gösterip
 * gizleyeceğini seçer.
 */
data class ProviderCapabilities(
    /** Serbest arama var mı. */
    val search: Boolean = true,
    /** İçerik detay sayfası ayrı çekiliyor mu. */
    val details: Boolean = false,
    /** Dizilerin bölüm listesi var mı. */
    val episodes: Boolean = false,
    /** Oynatma için beklenen akış türleri. */
    val streamKinds: Set<StreamKind> = emptySet(),
    /** Kaynak/lisans açıklama metni. */
    val licenseSource: String = "",
)
