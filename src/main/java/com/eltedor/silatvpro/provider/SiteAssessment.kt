package com.eltedor.silatvpro.provider

/**
 * Bir kaynak sitesinin değerlendirmesi.
 * [streamPermitted] her zaman false döner.
 */
data class SiteAssessment(
    val name: String,
    val url: String,
    /** Erişim denemesi sonucu. */
    val reachable: String,
    /** robots.txt değerlendirmesi. */
    val robots: String,
    /** Hizmet şartları değerlendirmesi. */
    val terms: String,
    /** Resmî API veya lisans durumu. */
    val apiOrLicense: String,
    /** Nihai karar. */
    val decision: String,
    /** Android WebView/TV'de açılma durumu. */
    val webView: String = "Android WebView/TV'de açılma: cihazda test EDİLEMEDİ (bu ortamda cihaz/emülatör yok)."
) {
    /** Her zaman false. */
    val streamPermitted: Boolean get() = false
}
