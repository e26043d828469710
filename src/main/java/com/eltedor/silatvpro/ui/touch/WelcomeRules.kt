package com.eltedor.silatvpro.ui.touch

/**
 * Hoş geldin / seçim ekranı için **saf** kurallar.
 *
 * Bu nesne hem görünürlük hem seçimleri hem de seçimin `UiModePreference`'a çevrilmesini
 * Android `Context`'e bağlı olmadan açıklar.
 *
 * @see TouchUiGate
 * @see UiModePreference
 */
object WelcomeRules {

    /** Dokunma arayüzü yayında mı. */
    const val TOUCH_UI_RELEASED: Boolean = true

    /** Kapı: dokunma arayüzü yayındaysa seçim ekranına her zaman izin verilir. */
    fun touchAllowed(debugBuild: Boolean): Boolean =
        TOUCH_UI_RELEASED || debugBuild

    /**
     * Seçim ekranı gösterilsin mi?
     *
     * İki sebepten gizlenir:
     * - **Kayıtlı seçim zaten var** → kullanıcı daha önce seçti, tekrar sormaya gerek yok.
     * - **Kapı kapalı** → [touchAllowed] izin vermiyor.
     */
    fun chooserVisible(
        hasSavedChoice: Boolean,
        debugBuild: Boolean,
    ): Boolean = !hasSavedChoice && touchAllowed(debugBuild)

    /** Ekran üstünde gösterilecek tek bir seçenek (sabit sıra: TV, Telefon, Tablet). */
    data class Option(val device: DeviceClass, val recommended: Boolean)

    /**
     * Sabit seçenek sırası: TV, Telefon, Tablet. "Önerilen" işaretini `detected` belirler,
     * sıra değil.
     */
    fun options(detected: DeviceClass): List<Option> =
        listOf(DeviceClass.TV, DeviceClass.PHONE, DeviceClass.TABLET)
            .map { Option(it, recommended = it == detected) }

    /**
     * Şu an etkin olan kabuk — [TouchUiGate.effective]'i doğrudan çağırır.
     */
    fun current(
        detected: DeviceClass,
        saved: UiModePreference,
    ): DeviceClass = TouchUiGate.effective(detected, saved, TOUCH_UI_RELEASED)

    /**
     * Kullanıcının seçeneği → yazılacak değer.
     *
     * Seçim tespit edilen cihaz sınıfıyla aynıysa `AUTO` yazılır ve tespit sürer.
     */
    fun preferenceFor(
        choice: DeviceClass,
        detected: DeviceClass,
    ): UiModePreference {
        // A choice that matches detection is stored as AUTO, so later detection changes still
        // apply; for example, TABLET chosen on a detected tablet stores AUTO.
        if (choice == detected) return UiModePreference.AUTO
        // There is no else branch, so a new DeviceClass value will not compile until it gets a
        // mapping here.
        return when (choice) {
            DeviceClass.TV -> UiModePreference.TV
            DeviceClass.PHONE -> UiModePreference.PHONE
            DeviceClass.TABLET -> UiModePreference.TABLET
        }
    }

    // ------------------------------------------------------------------
    // Animasyon sabitleri — GURBeTv açılış görsel sekansı (logo, süpürme,
    // sloganlar, kartlar). Saf; Compose yok.
    // ------------------------------------------------------------------

    /** Açılış animasyon süreleri (ms). */
    const val LOGO_MS = 400
    /**
     * The sweep starts 150ms in, while the logo is still scaling up (0–400ms).
     */
    const val LIGHT_DELAY_MS = 150
    const val LIGHT_MS = 500
    /**
     * SLOGAN_MS applies to every slogan, and each one starts at its own SLOGAN_DELAYS_MS entry.
     */
    const val SLOGAN_MS = 250
    /**
     * The cards end at 350 + 300 = 650ms, the last slogan at 360 + 250 = 610ms, the sweep at 650ms
     * and the logo at 400ms. So INTRO_TOTAL_MS is 650, and changing any of these may move it.
     */
    const val CARDS_DELAY_MS = 350
    const val CARDS_MS = 300

    /** Işık rengi (ARGB). */
    const val LIGHT_ARGB: Long = 0xFFB388FF

    /** Türkçe slogan metinleri. */
    val SLOGANS_TR: List<String> = listOf(
        "DÜNYA ELİNİN ALTINDA",
        "REKLAMSIZ • ÜCRETSİZ",
        "Eğlence senin tarzında!",
    )

    /** İngilizce slogan metinleri. */
    val SLOGANS_EN: List<String> = listOf(
        "THE WORLD AT YOUR FINGERTIPS",
        "AD-FREE • FREE",
        "Entertainment your way!",
    )

    /** Slogan sıralı açılış gecikmeleri (ms) — index'e göre [animateSlogan]'a verilir. */
    val SLOGAN_DELAYS_MS: List<Int> = listOf(200, 280, 360)

    /**
     * Tüm animasyonun bitme zamanı (ms). Sekanstaki **en geç bitişi** alıyoruz (her animasyonun
     * bitişi `gecikme + süre`):
     *
     * - kartlar: `CARDS_DELAY_MS + CARDS_MS`
     * - son slogan: `SLOGAN_DELAYS_MS.last() + SLOGAN_MS`
     * - süpürme: `LIGHT_DELAY_MS + LIGHT_MS`
     * - logo: `LOGO_MS`
     */
    val INTRO_TOTAL_MS: Int
        get() = maxOf(
            CARDS_DELAY_MS + CARDS_MS,
            SLOGAN_DELAYS_MS.last() + SLOGAN_MS,
            LIGHT_DELAY_MS + LIGHT_MS,
            LOGO_MS,
        )

    /** Chooser entry: each slogan line starts this much after the one before it (200, 280, 360). */
    val SLOGAN_STEP_MS: Long = (SLOGAN_DELAYS_MS[1] - SLOGAN_DELAYS_MS[0]).toLong()

    /** Chooser entry: start delays (ms) of the logo, the shine sweep and the cards. */
    val EL_DELAYS_MS: Map<String, Long> = mapOf(
        "logo" to 0L,
        "shine" to LIGHT_DELAY_MS.toLong(),
        "cards" to CARDS_DELAY_MS.toLong(),
    )
}
