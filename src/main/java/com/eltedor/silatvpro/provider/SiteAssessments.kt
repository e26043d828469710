/*
 * Keeps a fixed list of assessment records, one per streaming site, and turns it into a numbered
 * plain-text report. Each record pairs a site name and address with findings on reachability,
 * robots.txt rules, terms of use, API or license status, the integration decision and the WebView
 * check. Two private helpers supply shared wording: pane wraps a page title in the standard
 * WebView note, and NO_STREAM gives the base decision sentence. The list is built once, when the
 * object is first used. render only reads the list, so the report follows list order.
 */
package com.eltedor.silatvpro.provider

/** Masaüstü tarayıcı yoklamasının WebView notunu, sayfa başlığıyla birlikte üretir. */
private fun pane(title: String, extra: String = "") =
    "Masaüstü tarayıcı bölmesinde AÇILDI (2026-10-20, HTTP 200, başlık \"$title\", " +
        "bot/doğrulama sayfası görülmedi$extra); bu Android WebView DEĞİLDİR. Android " +
        "WebView/TV'de açılma: cihazda test EDİLEMEDİ."

/**
 * This is the shared decision sentence saying that no stream integration was added. Some entries
 * append one more sentence with +, so every decision still starts with this exact text.
 */
private const val NO_STREAM =
    "Akış entegrasyonu EKLENMEDİ: izinli akış arayüzü doğrulanamadı."

/**
 * Holds only constant data and a formatter. It has no mutable state, so render returns the same
 * text on every call.
 */
object SiteAssessments {

    /**
     * List order sets the report numbering, and a new entry is appended as the next number. Most
     * entries build their WebView note with pane. The last entry instead uses a literal string
     * with no page title, and builds its reachability text itself.
     */
    val all = listOf(
        SiteAssessment(
            "Dizipal", "https://dizipal3008.com/",
            "Evet (ana sayfa, robots.txt, /iletisim açıldı)",
            "Video yollarını kapatan satır yok (yalnız bir WP eklenti dosyası kapalı); sitemap var.",
            "Kullanım şartı bulunamadı; /iletisim yalnız bir e-posta adresi gösteriyor.",
            "Resmî API ya da lisans/izin beyanı yok. Netflix, Disney+, HBO, Prime vb. platform içerikleri listeleniyor.",
            NO_STREAM,
            pane("Dizipal - Güncel Adres"),
        ),
        SiteAssessment(
            "HDFilmCehennemi", "https://www.hdfilmcehennemi.nl/kanallar/netflix-1/",
            "Evet (kanal sayfası, robots.txt, /iletisim-1 açıldı)",
            "Yalnız /vendor/ kapalı; sitemap var.",
            "Kullanım şartı/gizlilik bağlantısı bulunamadı; iletişim sayfası yalnız form ve \"telif hakkı ihlali için bize ulaşın\" notu içeriyor.",
            "Resmî API ya da lisans/izin beyanı yok. Netflix/Marvel/DC/Amazon yapımları listeleniyor.",
            NO_STREAM,
            pane("Netflix Film ve Dizi Arşivi"),
        ),
        SiteAssessment(
            "HDFilmİzlesende", "https://www.hdfilmizlesende.com/",
            "Evet (ana sayfa, robots.txt, /kullanim-kosullari açıldı)",
            "/admin/ ve /includes/ kapalı; sitemap var.",
            "Kullanım koşulları VAR (sayfa başka bir sitenin adını anıyor): filmlerin YouTube, Dailymotion, VK, OK.ru gibi video paylaşım sitelerinden \"embed\" ile paylaşıldığı, sunucuda video barındırılmadığı, hak sahibi talebinde 3 iş gününde kaldırılacağı yazıyor.",
            "Lisans beyanı yok. Akış üçüncü taraf oynatıcıların gömmesi. V43: bu platformların KENDİ koşulları, videonun resmî oynatıcı dışında (Media3) oynatılmasına izin vermiyor (bkz. EmbedProviderTerms: YouTube, Dailymotion).",
            NO_STREAM,
            pane("HDFilmizlesende.Com"),
        ),
        SiteAssessment(
            "Sinemerkez", "https://sinemerkez.com/",
            "Evet (ana sayfa, robots.txt, /iletisim açıldı)",
            "/player/, /arama/, /filmrobot/ vb. KAPALI; içerik sinyalleri: search=yes, ai-train=no.",
            "/iletisim sayfasında \"Hukuksal/DMCA\": site kendini yer sağlayıcı sayıp \"uyar ve kaldır\" uyguluyor.",
            "Resmî API ya da lisans/izin beyanı yok; oynatıcı yolu (/player/) robots.txt ile kapalı.",
            NO_STREAM,
            pane("SineMerkez"),
        ),
        SiteAssessment(
            "BombaFilm", "https://bombafilm.com/",
            "Evet (ana sayfa, robots.txt, /hakkimizda, /iletisim açıldı)",
            "Yalnız /yonetim kapalı; sitemap var.",
            "Kullanım şartı bulunamadı; iletişim sayfası yalnız reklam ve içerik kaldırma talebi adresi veriyor.",
            "Resmî API ya da lisans/izin beyanı yok (\"farklı izleme seçeneklerini bir araya getirir\" diyor).",
            NO_STREAM,
            pane("BombaFilm"),
        ),
        SiteAssessment(
            "JetFilmizle", "https://jetfilmizle.now/",
            "Evet (ana sayfa, robots.txt, /sss, /kullanim-kosullari açıldı)",
            "/api/, /vendor/ vb. KAPALI; içerik sinyalleri yapay zekâ/arama için açık (bu, akış lisansı değildir).",
            "Kullanım koşulları VAR: tüm içerik telif hakkıyla korunuyor, izinsiz kopyalama/dağıtım yasak ve \"Otomatik botlar veya crawler kullanımı\" açıkça YASAK.",
            "Resmî API ya da lisans beyanı yok; /api/ robots.txt ile kapalı.",
            NO_STREAM + " Koşullar otomatik erişimi açıkça yasaklıyor.",
            pane("JetFilmizle"),
        ),
        SiteAssessment(
            "BelgeselX", "https://belgeselx.com/",
            "Evet (ana sayfa ve robots.txt okunabildi, 2026-10-20; bot/doğrulama " +
                "sayfası görülmedi). Bu bir web okuma aracıdır; Android WebView ya da TV değildir.",
            "Tüm botlar için /uye/, /uye.php, /yonetim/, /yonetim.php, /video ve " +
                "/video/data KAPALI; sitemap var.",
            "Kullanım şartı, gizlilik, DMCA ya da iletişim sayfası bağlantısı bulunamadı. " +
                "Altbilgide yalnız \"Tüm hakları saklıdır\" telif satırı var; belgesellerin " +
                "hak durumu hakkında bir beyan yok.",
            "Resmî API ya da lisans beyanı yok. /video ve /video/data yolları robots.txt ile " +
                "kapalı. Küçük resimler YouTube'dan yükleniyor; videoların YouTube'dan gömülü " +
                "olup olmadığı DOĞRULANAMADI (çıkarım: bazıları olabilir; öyleyse V43 " +
                "EmbedProviderTerms geçerlidir: Media3'e akış verilemez).",
            NO_STREAM + " Oynatıcı verisi yolu robots.txt ile kapalı.",
            "Android WebView/TV'de açılma: cihazda test EDİLEMEDİ " +
                "(bu ortamda cihaz/emülatör yok).",
        ),
    )

    /**
     * Builds the report in one StringBuilder. Each entry adds one header line, six labelled lines
     * and one blank line, so seven entries give 56 lines. An empty list would return an empty
     * string.
     */
    fun render(): String = buildString {
        // forEachIndexed starts i at zero, so the first entry is shown as 1. and the seventh as 7.
        all.forEachIndexed { i, s ->
            append("${i + 1}. ${s.name}  —  ${s.url}\n")
            // The labels are padded to the same width so that the colons line up in a monospaced
            // view. A new label must keep that width.
            append("   Erişim           : ${s.reachable}\n")
            append("   robots.txt       : ${s.robots}\n")
            append("   Kullanım şartları: ${s.terms}\n")
            append("   API / lisans     : ${s.apiOrLicense}\n")
            append("   Karar            : ${s.decision}\n")
            // The extra newline leaves a blank line between entries, and it also leaves one at the
            // end of the output.
            append("   WebView'da açma  : ${s.webView}\n\n")
        }
    }
}
