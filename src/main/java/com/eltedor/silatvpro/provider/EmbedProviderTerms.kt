/*
 * Holds the usage-term constraints for embedded-player providers and renders them as a numbered
 * plain-text report. render walks the list in order and prints each entry's name, source, rule and
 * whether streaming to Media3 is allowed.
 */
package com.eltedor.silatvpro.provider

/**
 * Gömülü-oynatıcı sağlayıcılarının (YouTube ve Dailymotion) kullanım koşullarından
 * çıkarılmış kısıtlar.
 */
object EmbedProviderTerms {
    /**
     * The order of this list sets the numbering in render. allowsMedia3 is fixed to false in
     * EmbedProviderTerm, so every entry reports that Media3 streaming is not allowed.
     */
    val all: List<EmbedProviderTerm> = listOf(
        EmbedProviderTerm(
            name = "YouTube",
            source = "https://developers.google.com/youtube/terms/developer-policies",
            rule = "III.I.7: görüntü/ses bileşenlerini ayırmak ya da değiştirmek yasak; " +
                "III.I.6: YouTube oynatıcısını değiştirmek/üzerine kurmak yasak; " +
                "III.I.14: görüntü içeriğine YouTube API Services dışında erişim yasak; " +
                "III.E.1.b: çevrimdışı oynatma yasak. Yalnız resmî gömülü oynatıcı " +
                "(WebView/iframe) kullanılabilir; Media3'e akış verilemez."
        ),
        EmbedProviderTerm(
            name = "Dailymotion",
            source = "https://legal.dailymotion.com/en/terms-of-use/",
            rule = "4.3: içerik önceden yazılı izin olmadan indirilemez/kopyalanamaz; " +
                "6.1(ix) ve 2.6: izinsiz kazıma/çıkarma ve otomatik erişim yasak; " +
                "6.7: kopya engelini aşmak yasak; 6.6: gömülü oynatıcı değiştirilemez. " +
                "Yalnız resmî Dailymotion oynatıcısı; Media3'e akış verilemez."
        )
    )

    fun render(): String = buildString {
        // Numbering is one-based, so index 0 prints as "1.".
        all.forEachIndexed { i, t ->
            append("${i + 1}. ${t.name}  —  ${t.source}\n")
            append("   Koşul            : ${t.rule}\n")
            append("   Media3'e akış    : ")
            append(if (t.allowsMedia3) "EVET" else "HAYIR (koşullar yalnız resmî gömülü oynatıcıya izin veriyor)")
            // Two newlines leave a blank line after each entry, including the last one.
            append("\n\n")
        }
    }
}
