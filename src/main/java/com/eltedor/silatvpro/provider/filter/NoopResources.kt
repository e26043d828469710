package com.eltedor.silatvpro.provider.filter

/**
 * `$redirect` kaynak adları: isim → MIME türü, gövde gereken adlar için yanıt gövdesi
 * ve [COMPAT_ALLOW] uyumluluk listesi.
 */
object NoopResources {

    /** isim → MIME. İsim, filtrede göründüğü gibi tutulur. */
    val NAMES: Map<String, String> = mapOf(
        // Metin / HTML / CSS / JS
        "noop.js" to "application/javascript",
        "noopjs" to "application/javascript",
        "noop.txt" to "text/plain",
        "nooptext" to "text/plain",
        "noop.html" to "text/html",
        "noopframe" to "text/html",
        "noop.css" to "text/css",
        "noopcss" to "text/css",
        // Görseller
        "1x1.gif" to "image/gif",
        "1x1-transparent.gif" to "image/gif",
        "2x2.png" to "image/png",
        "2x2-transparent.png" to "image/png",
        "3x2.png" to "image/png",
        "3x2-transparent.png" to "image/png",
        "32x32.png" to "image/png",
        "32x32-transparent.png" to "image/png",
        // Ses / video
        "noop-0.1s.mp3" to "audio/mpeg",
        "noopmp3-0.1s" to "audio/mpeg",
        "noop-0.5s.mp3" to "audio/mpeg",
        "noop-1s.mp4" to "video/mp4",
        "noopmp4-1s" to "video/mp4",
        // Boş / JSON
        "empty" to "text/plain",
        "none" to "text/plain",
        "noopjson" to "application/json",
        "noop.json" to "application/json",
        // VMAP / VAST
        "noop-vmap1.0.xml" to "application/xml",
        "noop-vmap1.xml" to "application/xml",
        "noop-vast2.xml" to "application/xml",
        "noop-vast3.xml" to "application/xml",
        "noop-vast4.xml" to "application/xml",
    )

    /** Yanıt gövdesi gereken adlar (JSON ve boş VMAP/VAST iskeletleri). */
    val BODIES: Map<String, String> = mapOf(
        "noopjson" to "{}",
        "noop.json" to "{}",
        "noop-vmap1.0.xml" to
            """<?xml version="1.0" encoding="UTF-8"?><vmap:VMAP xmlns:vmap="http://www.iab.net/videosuite/vmap" version="1.0"></vmap:VMAP>""",
        "noop-vmap1.xml" to
            """<?xml version="1.0" encoding="UTF-8"?><vmap:VMAP xmlns:vmap="http://www.iab.net/videosuite/vmap" version="1.0"></vmap:VMAP>""",
        "noop-vast2.xml" to """<?xml version="1.0" encoding="UTF-8"?><VAST version="2.0"></VAST>""",
        "noop-vast3.xml" to """<?xml version="1.0" encoding="UTF-8"?><VAST version="3.0"></VAST>""",
        "noop-vast4.xml" to """<?xml version="1.0" encoding="UTF-8"?><VAST version="4.0"></VAST>""",
    )

    /** Uyumluluk için korunan kaynak adları. */
    val COMPAT_ALLOW: Set<String> = setOf(
        // IMA
        "google-ima.js",
        "google-ima3",
        // Google Tag Manager
        "googletagmanager_gtm.js",
        "googletagmanager.com/gtm.js",
        // Analitik
        "google-analytics_analytics.js",
        "google-analytics.com/analytics.js",
        "google-analytics_ga.js",
        "google-analytics.com/ga.js",
        "google-analytics_cx_api.js",
        "google-analytics.com/cx/api.js",
        "google-analytics_inpage_linkid.js",
        // GAM / AdSense
        "googletagservices_gpt.js",
        "googletagservices.com/gpt.js",
        "googlesyndication_adsbygoogle.js",
        "googlesyndication.com/adsbygoogle.js",
        // Header bidding + yerleşim
        "amazon_apstag.js",
        "amazon_ads.js",
        "ampproject_v0.js",
        "doubleclick_instream_ad_status.js",
        // Parmak izi / ölçüm
        "fingerprint2.js",
        "fingerprint3.js",
        "chartbeat.js",
        "scorecardresearch_beacon.js",
        "scorecardresearch.com/beacon.js",
        // Outbrain ve diğerleri
        "outbrain-widget.js",
        "hd-main.js",
        // AdBlock algılama
        "fuckadblock.js-3.2.0",
        "nobab.js",
        "nobab2.js",
        "nofab.js",
    )
}
