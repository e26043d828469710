package com.eltedor.silatvpro.ui.screens

/**
 * M3U/Xtream URL için 3 kademeli maskeleme:
 *
 *   MASKED  — tamamen kapalı, sabit 24 karakterlik “•” dolgusu
 *   PARTIAL — sunucu adresi açık, geri kalan "**************" ile maskeli
 *   EDIT    — tam serbest düzenleme (kullanıcı isterse tıklayıp her şeyi değiştirebilir)
 */
object M3uUrlMask {
    /**
     * Fixed length, so the real URL's length is never revealed.
     */
    val PLACEHOLDER: String = "•".repeat(24)
    private const val MIDDLE_MASK: String = "**************"

    enum class Reveal { MASKED, PARTIAL, EDIT }

    /**
     * Gerçek URL'yi "şema://**************/dosya_adı" formuna indirger.
     * Örnek: "http://sunucu.example:8080/get.php?username=abc&password=xyz" ->
     *        "http://**************/get.php"
     */
    fun partial(realUrl: String): String {
        val value = realUrl.trim()
        val schemeEnd = value.indexOf("://")
        // A missing or empty scheme falls back to the fixed placeholder, so no part of an
        // unparseable URL is shown.
        if (schemeEnd <= 0) return PLACEHOLDER
        val origin = value.substring(0, schemeEnd + 3)
        val rest = value.substring(schemeEnd + 3)
        // Query/hash kısımlarını ayır, önce onları at
        val pathAndQuery = rest.substringBefore('?').substringBefore('#')
        // A trailing slash is trimmed first, so "…/live/" still yields "live"; with no slash after
        // the host, the default "" hides the host entirely.
        val path = pathAndQuery.trimEnd('/').substringAfterLast('/', "")
        return if (path.isNotBlank()) "$origin$MIDDLE_MASK/$path" else "$origin$MIDDLE_MASK"
    }

    /** Reveal durumuna göre alanda gösterilecek metin. */
    fun fieldText(state: Reveal, realUrl: String): String = when (state) {
        Reveal.MASKED -> PLACEHOLDER
        Reveal.PARTIAL -> partial(realUrl)
        Reveal.EDIT -> realUrl
    }

    /** PARTIAL/MASKED'da düzenlemeyi yalnızca EDIT durumda aç. */
    fun isReadOnly(state: Reveal): Boolean = state != Reveal.EDIT
}
