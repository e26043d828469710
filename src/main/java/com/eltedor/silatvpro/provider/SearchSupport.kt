package com.eltedor.silatvpro.provider

/** Kaynak arama desteği etiketleri (tr / en). */
enum class SearchSupport(val tr: String, val en: String) {
    /** Arama için izinli bir yöntem doğrulanmadı. */
    NOT_SUPPORTED("Ortak arama yok (izinli yöntem doğrulanmadı)", "No joint search (no permitted method verified)"),

    /** Resmî API ile aranır. */
    LICENSED_API("Resmî API ile aranır", "Searched via official API")
}
