/*
 * Turns every catalog entry into one CapabilityRow. build walks SourceCatalog.getEntries() in
 * order, and rowFor picks the row's contents from the entry's SourceType. Licensed search entries
 * go to providerRow, which fills the row from the matching provider's capability data. Every other
 * type gets fixed text, and web pages may also take a per-id investigation note. render turns the
 * finished rows into numbered plain text. The object holds no mutable state, so render depends
 * only on the list it is given.
 */
package com.eltedor.silatvpro.provider

/**
 * The Source Capability Report: one numbered row per catalog entry.
 * Licensed sources take their facts from the providers' own capability data;
 * the other source types carry fixed statements per type.
 */
object SourceCapabilityReport {

    /**
     * Test statement for licensed-provider rows whose catalog status is not DEVICE_VERIFIED.
     */
    const val TEST_PROVIDER =
        "A) birim testi: sahte ağ + 2026-10-20'de gerçek sunucudan KAYDEDİLMİŞ yanıtlar " +
        "(testin kendisi canlı sunucuya gitmez; bu, Media3 testi DEĞİL). " +
        "B) Gradle/APK: bu ortamda yapılamadı. " +
        "C) Gerçek API yanıtı kullanıcının bilgisayarındaki tarayıcıdan okundu ve çözülen " +
        "adres tarayıcıda oynatıldı (Media3 değil); TV/emülatörde SilaTV oynatıcısıyla " +
        "oynatma YAPILMADI."

    /** Test statement for entries marked as verified on a device. */
    const val TEST_PROVIDER_DEVICE =
        "A) birim testi: sahte ağ + 2026-10-20'de gerçek sunucudan KAYDEDİLMİŞ yanıtlar " +
        "(canlı sunucu ya da Media3 testi DEĞİL). " +
        "B) Gradle/APK: bu ortamda yapılamadı. " +
        "C) Gerçek cihaz: kullanıcı V41 sürümünde bir Commons videosunun SilaTV PRO " +
        "oynatıcısında açılıp oynadığını bildirdi (kullanıcı beyanı; geliştirici testi " +
        "değil). V42'de değişen kısımlar (Ogg→WebM türev seçimi, yedek akış, hata " +
        "metinleri) cihazda DENENMEDİ."

    /**
     * Test statement placed in every WEB_PAGE row.
     */
    const val TEST_WEB =
        "A) Yalnız kayıt testleri (arama/oynatma kodu yok). B) Gradle: yapılamadı. " +
        "C) Erişim ve WebView davranışı ölçülmedi."

    /** Playback statement for web page sources, in Turkish and English. */
    const val WEB_PLAYBACK_STATEMENT_TR =
        "Arama: yok • SilaTV oynatıcısında oynatma: YOK " +
        "(yalnız web sayfası olarak açılır; akış çıkarılmaz)"
    /**
     * English counterpart of WEB_PLAYBACK_STATEMENT_TR, with the same meaning.
     */
    const val WEB_PLAYBACK_STATEMENT_EN =
        "Search: none • Playback in the SilaTV player: NONE " +
        "(opens as a web page only; no stream is extracted)"

    /**
     * The officialApi text for every WEB_PAGE row.
     */
    private const val NO_DOC_API =
        "Bulunamadı: belgelenmiş/izinli API ya da akış arayüzü kayıtlı değil"

    /**
     * The authorizedStream text for every WEB_PAGE row: it states that no stream resolver exists
     * and that page addresses are never treated as video addresses.
     */
    private const val WEB_STREAM =
        "YOK. Kodda bu site için akış çözümleyici yok; sayfa/başlık adresi video " +
        "adresi olarak KULLANILMAZ. Siteden akış çıkarma, koruma aşma ve kazıma yapılmaz."

    /** Investigation notes for web page sources, keyed by catalog entry id. */
    private val investigation: Map<String, String> = mapOf(
        "hdfilmcehennemi" to
            "V39 incelemesi: (1) Kodda yalnız katalog kaydı var, site-özel " +
            "entegrasyon/çözümleyici yok. (2) Web araması: resmî API, geliştirici belgesi " +
            "ya da açık kullanım izni bulunamadı. (3) Siteye bu ortamdan erişilemedi " +
            "(çıkış proxy'si 403) → sayfa/akış yapısı ölçülemedi. Sonuç: yetkili ve " +
            "erişilebilir bir akış doğrulanamadığı için akış desteği EKLENMEDİ; " +
            "oynatma entegrasyonu yok.",
        "belgeselx" to
            "V40 incelemesi (kullanıcının bilgisayarındaki yerleşik tarayıcıdan, " +
            "salt okunur, 2026-10-20): (1) robots.txt /video ve /video/data " +
            "yollarını otomatik erişime KAPATMIŞ (video uç noktaları bunlar). (2) " +
            "Ana sayfa National Geographic, History, Discovery, BBC vb. kanal " +
            "programlarını Türkçe dublajlı sunuyor; sayfada lisans/izin/telif " +
            "beyanı, API ya da kullanım şartı görülmedi (altbilgideki tek yasal " +
            "bağlantı /gizlilik 404 döndü). (3) Yetkili akış doğrulanamadığı ve " +
            "site kendi robots.txt'iyle bu yolları kapattığı için akış çözümleyici " +
            "EKLENMEDİ; oynatıcı sayfası/ağ istekleri akış çıkarmak için " +
            "incelenmedi. Sonuç: SilaTV oynatıcısında oynatma entegrasyonu yok.",
    )

    /** Builds one capability row per catalog entry from the given provider set. */
    fun build(providers: Map<String, SourceProvider>): List<CapabilityRow> =
        SourceCatalog.getEntries().map { e -> rowFor(e, providers) }

    /**
     * This is a when expression with no else branch, so it must cover every SourceType constant.
     * Adding a new type therefore needs a new branch here before the code compiles.
     */
    private fun rowFor(e: CatalogEntry, providers: Map<String, SourceProvider>): CapabilityRow =
        when (e.type) {
            // A provider id that is missing from the map yields null. providerRow turns that into
            // a "provider missing" row instead of failing.
            SourceType.LICENSED_SEARCH -> providerRow(e, providers[e.providerId])
            // gaps uses the investigation note for this id, or a generic sentence when there is
            // none. Both cases then get the same closing sentence about when stream support could
            // be added.
            SourceType.WEB_PAGE -> CapabilityRow(
                id = e.id, name = e.name, url = e.url, type = e.type.tr,
                officialApi = NO_DOC_API,
                searchAndDetails = "YOK (ortak arama ve ayrıntı sağlayıcısı yok)",
                episodes = "YOK", authorizedStream = WEB_STREAM,
                media3 = "Uygulanamaz: Media3'e aktarılan akış yok. WebView'da açılması " +
                    "oynatma entegrasyonu sayılmaz.",
                testStatus = TEST_WEB,
                gaps = (investigation[e.id] ?: "Kullanım izni, erişim ve akış yapısı doğrulanmadı.") +
                    " Bir akış desteği, ancak belgelenmiş ya da açıkça izin verilen bir " +
                    "arayüz bulunursa eklenebilir.",
                streamsToMedia3 = false,
            )
            // Every field is fixed text and no provider is consulted. The row is marked as
            // metadata only, with no stream.
            SourceType.METADATA_SEARCH -> CapabilityRow(
                id = e.id, name = e.name, url = e.url, type = e.type.tr,
                officialApi = "Evet: TMDB resmî API (yalnız meta veri)",
                searchAndDetails = "Uygulamanın mevcut meta veri servisi; bu çevrimiçi kaynak " +
                    "aramasında KULLANILMAZ",
                episodes = "Bu ekranda yok",
                authorizedStream = "YOK: TMDB video akışı sunmaz",
                media3 = "Uygulanamaz (akış yok)",
                testStatus = "Bu sürümde değiştirilmedi; yeniden test edilmedi.",
                gaps = "Akış kaynağı değildir.", streamsToMedia3 = false,
            )
            // Only gaps varies here. A shortened address adds a warning to check the target before
            // the licence sentence, and otherwise only the licence sentence remains.
            SourceType.M3U_PLAYLIST -> CapabilityRow(
                id = e.id, name = e.name, url = e.url, type = e.type.tr,
                officialApi = "Uygulanamaz (liste dosyası)",
                searchAndDetails = "Çevrimiçi kaynak aramasında YOK; liste, oynatma listesi " +
                    "ekranından eklenir",
                episodes = "Liste içeriğine bağlı; dizi/sezon yapısı çözümlenmez",
                authorizedStream = "Uygulamanın mevcut M3U hattı (bu sürümde değiştirilmedi); " +
                    "liste içeriğinin lisansı doğrulanmadı",
                media3 = "Girdiler mevcut Media3 hattıyla oynatılır (uzantı/tür listeye bağlı)",
                testStatus = "Bu sürümde değiştirilmedi; liste içeriği ve erişim ölçülmedi.",
                gaps = (if (e.isShortened)
                    "Kısaltılmış adres: hedef eklenmeden önce kontrol edilmeli. " else "") +
                    "İçerik lisansı doğrulanmadı.",
                streamsToMedia3 = false,
            )
            // These arguments are positional, so they depend on the parameter order of
            // CapabilityRow's constructor. Reordering that constructor would move these texts into
            // other columns.
            SourceType.DIRECT_STREAM -> CapabilityRow(
                e.id, e.name, e.url, e.type.tr, "Bilinmiyor", "Bilinmiyor", "Bilinmiyor",
                "Doğrulanmadı", "Doğrulanmadı", "Test yok", "Doğrulanmadı",
                streamsToMedia3 = false,
            )
        }

    /**
     * Builds a licensed-source row from p's capabilities, the provider id and the entry's
     * verification status.
     */
    private fun providerRow(e: CatalogEntry, p: SourceProvider?): CapabilityRow {
        // p is null when the catalog lists the entry but the map has no provider under its
        // providerId.
        if (p == null) {
            return CapabilityRow(
                e.id, e.name, e.url, e.type.tr,
                officialApi = "Evet (katalogda belirtilen)",
                searchAndDetails = "Sağlayıcı kodda YOK", episodes = "YOK",
                authorizedStream = "YOK", media3 = "Uygulanamaz",
                testStatus = "Sağlayıcı uygulamada kayıtlı değil.",
                gaps = "Sağlayıcı eksik.", streamsToMedia3 = false,
            )
        }
        // Every provider-dependent text below is built from p.capabilities. The one exception is
        // the licence wording, which is chosen by provider id.
        return CapabilityRow(
            id = e.id, name = e.name, url = e.url, type = e.type.tr,
            officialApi = "Evet: kaynağın kendi API'si (${p.capabilities.licenseSource})",
            searchAndDetails = buildString {
                // Search and details are reported separately and joined with a bullet.
                append(if (p.capabilities.search) "Arama: var" else "Arama: yok")
                append(" • ")
                // When details are missing, the text notes that the record is a single piece.
                append(if (p.capabilities.details) "Ayrıntı: var"
                       else "Ayrıntı: yok (kayıt tek parça)")
            },
            episodes = if (p.capabilities.episodes)
                "Var: dizi = oynatma listesi, her bölüm ayrı lisans denetiminden geçer"
            else "YOK",
            authorizedStream = if (p.id == NasaImageVideoProvider.PROVIDER_ID)
                "V44 KARARI (hukuki tavsiye değil): NASA yönergesine göre ABD hükümeti işi; " +
                "API'de lisans alanı yok. Yalnız NASA merkezi (JPL hariç) yapımı, ikincil " +
                "yaratıcısı/üçüncü taraf kredisi olmayan ve metadata.json'u bunu doğrulayan " +
                "kayıtlar; doğrulanamayan kayıt oynatılmaz. Akış türleri: " +
                p.capabilities.streamKinds.map { it.name }.sorted().joinToString(", ") +
                ". Akış adresi yoklamadan geçmeden oynatıcıya verilmez."
            else
                "Yalnız kamu malı/CC0, CC BY, CC BY-SA beyanlı kayıtlar; " +
                "akış türleri: ${p.capabilities.streamKinds.map { it.name }.sorted().joinToString(", ")}. " +
                "Lisansı belirsiz kayıt elenir; akış adresi yoklamadan geçmeden oynatıcıya verilmez.",
            media3 = run {
                // HLS is named in front and then filtered out of the list in parentheses. For
                // example, HLS plus one other kind gives "HLS ve doğrudan dosya (<other>)". HLS
                // alone leaves empty parentheses.
                val hls = p.capabilities.streamKinds.contains(StreamKind.HLS)
                "Mevcut Media3 oynatıcı: " +
                    (if (hls) "HLS ve " else "") + "doğrudan dosya (" +
                    p.capabilities.streamKinds.map { it.name }.sorted()
                        .filter { it != "HLS" }.joinToString(", ") + "); " +
                    "codec desteği cihaza bağlıdır"
            },
            testStatus = if (e.status == VerificationStatus.DEVICE_VERIFIED)
                TEST_PROVIDER_DEVICE else TEST_PROVIDER,
            gaps = (if (e.status == VerificationStatus.DEVICE_VERIFIED)
                "Cihazda yalnızca V41'deki orijinal-dosya yolu doğrulandı; V42 " +
                "türev/yedek yolları doğrulanmadı. "
            else
                "SilaTV'in Media3 oynatıcısında (gerçek TV/emülatör) görüntü ve ilerleme " +
                "bu oturumda doğrulanmadı; ") +
                "uzak/federe kayıtların dosyası kaldırılmış olabilir (yoklama aşaması bunu " +
                "bildirir; V42: sıradaki dosya denenir).",
            streamsToMedia3 = p.capabilities.streamKinds.isNotEmpty(),
        )
    }

    /** Plain-text rendering of the report rows, numbered from 1. */
    fun render(rows: List<CapabilityRow>): String {
        // One shared builder holds all rows, so the output is a single string and an empty list
        // returns "".
        val sb = StringBuilder()
        // The index is zero-based, so the first row prints as "1.".
        rows.forEachIndexed { i, r ->
            sb.append("${i + 1}. ${r.name}  —  ${r.url}\n")
            // The labels are padded to equal width so the colons line up under each row header.
            sb.append("   Tür              : ${r.type}\n")
            sb.append("   Resmî API/belge  : ${r.officialApi}\n")
            sb.append("   Arama / ayrıntı  : ${r.searchAndDetails}\n")
            sb.append("   Dizi / bölüm     : ${r.episodes}\n")
            sb.append("   Yetkili akış     : ${r.authorizedStream}\n")
            sb.append("   Media3 uyumu     : ${r.media3}\n")
            sb.append("   Test durumu      : ${r.testStatus}\n")
            sb.append("   Eksikler         : ${r.gaps}\n")
            // The flag is printed as EVET or HAYIR. The extra newline leaves a blank line between
            // rows.
            sb.append("   Akış→Media3 (kod): ${if (r.streamsToMedia3) "EVET" else "HAYIR"}\n\n")
        }
        // Each row adds ten text lines plus one blank line.
        return sb.toString()
    }
}
