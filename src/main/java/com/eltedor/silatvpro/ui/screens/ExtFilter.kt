/*
 * Defines bilingual filter options that screens cycle through and label by language.
 */
package com.eltedor.silatvpro.ui.screens

/** Türkçe/İngilizce etiketli, sırayla dönen filtre. */
enum class ExtFilter(
    val tr: String,
    val en: String,
) {
    ALL(
        tr = "Tümü",
        en = "All",
    ),
    SITES(
        tr = "Film siteleri",
        en = "Movie sites",
    ),
    MINE(
        tr = "Eklediklerim",
        en = "Added by me",
    ),
    PROVIDERS(
        tr = "Sabit sağlayıcılar",
        en = "Built-in providers",
    ),
    ;

    /**
     * Wraps past the last entry: PROVIDERS has ordinal 3, and (3 + 1) % 4 = 0, so it returns ALL.
     */
    fun next(): ExtFilter = entries[(ordinal + 1) % entries.size]

    fun label(turkish: Boolean): String = if (turkish) tr else en
}
