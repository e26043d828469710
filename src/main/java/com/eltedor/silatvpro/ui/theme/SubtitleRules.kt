package com.eltedor.silatvpro.ui.theme

/**
 * Altyazı görünüm ayarları için SAF kurallar (Android yok, tam test edilebilir):
 *  • sürgü adımı SABİT: arka plan %Ar %0…%100, %10 artış/azalış;
 *  • arka plan önceden ayarlı renk (siyah/gri/şeffaf) ya da KULLANICI RENGİ
 *    (hex) — hex renk, %Ar ile birleştirildiğinde gerçek ARGB üretir;
 *  • çıkış/giriş + seçimlerin kalıcı söz dizimi.
 *
 * Renkler Long = ARGB int literali (örn 0xFFFFFFFF).
 */
object SubtitleRules {

    /**
     * AUTO, ORIGINAL and OFF share a null code, so they are distinguished only by name.
     */
    enum class Language(val code: String?) {
        AUTO(null),
        TR("tr"),
        EN("en"),
        ORIGINAL(null),
        OFF(null),
    }

    enum class Size(val fraction: Float) { SMALL(0.045f), MEDIUM(0.0533f), LARGE(0.065f), XLARGE(0.08f) }
    enum class Background { BLACK, GRAY, TRANSPARENT, CUSTOM }
    enum class Edge { NONE, OUTLINE, DROP_SHADOW, RAISED, DEPRESSED }
    enum class Position(val bottomPaddingFraction: Float) { BOTTOM(0.08f), MIDDLE(0.45f), TOP(0.80f) }

    const val OPACITY_STEP = 10
    const val OPACITY_MIN = 0
    const val OPACITY_MAX = 100

    /** Ön ayarlı renkler (tam ARGB). */
    const val BLACK = 0xFF000000L
    const val GRAY = 0xFF424242L
    const val WHITE = 0xFFFFFFFFL

    data class State(
        val language: Language = Language.AUTO,
        val customStyle: Boolean = false,
        val size: Size = Size.MEDIUM,
        /** Metin rengi (tam ARGB). */
        val textArgb: Long = WHITE,
        val background: Background = Background.BLACK,
        /** Background == CUSTOM iken kullanılan hex renk (alfa yoksayılır). */
        val customBgArgb: Long = 0xFF000000,
        val bgOpacityPct: Int = 100,
        val edge: Edge = Edge.NONE,
        /** Kontur/gölge rengi (tam ARGB). */
        val edgeArgb: Long = BLACK,
        val bold: Boolean = false,
        val position: Position = Position.BOTTOM,
    ) {
        /** Gömülü player'a dokunmayı gerektiriyor mu? AUTO + özel yok = hiç dokunma. */
        val touchesPlayer: Boolean
            get() = language != Language.AUTO || customStyle
    }

    /**
     * Arka plan rengini %Ar ile birleştirip ARGB üretir; şeffaf arka plan → 0.
     */
    fun backgroundArgb(s: State): Long {
        // The mask below strips the alpha from the preset or custom colour, so only bgOpacityPct
        // sets the final alpha. TRANSPARENT returns early and ignores the opacity.
        val rgb = when (s.background) {
            Background.BLACK -> BLACK
            Background.GRAY -> GRAY
            Background.CUSTOM -> s.customBgArgb
            Background.TRANSPARENT -> return 0x00000000L
        } and 0xFFFFFFL
        // Rounds to the nearest alpha step rather than truncating. For example, 50% gives (12750 +
        // 50) / 100 = 128 (0x80), 10% gives 26, and 100% gives 255.
        val a = (s.bgOpacityPct.coerceIn(0, 100) * 255 + 50) / 100L
        return (a shl 24) or rgb
    }

    fun defaultState(): State = State()

    /** Opaklığı sabit adımla değiştirir, 0…100 aralığına sıkıştırır. */
    fun stepOpacity(s: State, delta: Int): State =
        s.copy(bgOpacityPct = (s.bgOpacityPct + delta * OPACITY_STEP).coerceIn(OPACITY_MIN, OPACITY_MAX))

    fun load(read: (String) -> String?): State {
        val d = State()
        return State(
            language = enumOr(read(KEY_LANGUAGE), d.language),
            customStyle = read(KEY_CUSTOM)?.toBooleanStrictOrNull() ?: d.customStyle,
            size = enumOr(read(KEY_SIZE), d.size),
            textArgb = argbOr(read(KEY_TEXT_COLOR), d.textArgb),
            background = enumOr(read(KEY_BG), d.background),
            customBgArgb = argbOr(read(KEY_BG_COLOR), d.customBgArgb),
            bgOpacityPct = read(KEY_BG_OPACITY)?.toIntOrNull()
                ?.takeIf { it in OPACITY_MIN..OPACITY_MAX && it % OPACITY_STEP == 0 } ?: d.bgOpacityPct,
            edge = enumOr(read(KEY_EDGE), d.edge),
            edgeArgb = argbOr(read(KEY_EDGE_COLOR), d.edgeArgb),
            bold = read(KEY_BOLD)?.toBooleanStrictOrNull() ?: d.bold,
            position = enumOr(read(KEY_POSITION), d.position),
        )
    }

    /**
     * Writes every key on each save, with enum names that load reads back. Insertion order follows
     * KEYS.
     */
    fun save(s: State): Map<String, String> = linkedMapOf(
        KEY_LANGUAGE to s.language.name,
        KEY_CUSTOM to s.customStyle.toString(),
        KEY_SIZE to s.size.name,
        KEY_TEXT_COLOR to toHex(s.textArgb),
        KEY_BG to s.background.name,
        KEY_BG_COLOR to toHex(s.customBgArgb),
        KEY_BG_OPACITY to s.bgOpacityPct.toString(),
        KEY_EDGE to s.edge.name,
        KEY_EDGE_COLOR to toHex(s.edgeArgb),
        KEY_BOLD to s.bold.toString(),
        KEY_POSITION to s.position.name,
    )

    // --- Renkler (tam ARGB): kaydederken #AARRGGBB ---

    fun toHex(argb: Long): String = "#" + (argb and 0xFFFFFFFFL).toString(16).uppercase().padStart(8, '0')

    /**
     * "#RRGGBB" ya da "#AARRGGBB" (ya da çıplak hex) → tam ARGB,
     * alfa her zaman TAM (0xFF) yapılır.
     * Geçersiz → null.
     */
    fun parseHex(s: String?): Long? {
        val h = s?.trim()?.removePrefix("#") ?: return null
        if (h.length != 6 && h.length != 8) return null
        val v = h.toLongOrNull(16) ?: return null
        // Both branches force alpha to 0xFF, so an alpha stored in "#AARRGGBB" is never kept on
        // load.
        return (if (h.length == 6) v or 0xFF000000L else v) or 0xFF000000L
    }

    private fun argbOr(raw: String?, default: Long): Long = parseHex(raw) ?: default

    /**
     * Matches the exact, case-sensitive constant name. A null, unknown or renamed value yields the
     * default, so renaming a constant resets saved choices.
     */
    private inline fun <reified E : Enum<E>> enumOr(raw: String?, default: E): E =
        enumValues<E>().firstOrNull { it.name == raw } ?: default

    // --- Kalıcılık anahtarları ---

    /** Değer: Language adı (AUTO | TR | EN | ORIGINAL | OFF). */
    const val KEY_LANGUAGE = "subtitle_language"
    const val KEY_CUSTOM = "subtitle_custom_style"
    /** Değer: Size adı (SMALL | MEDIUM | LARGE | XLARGE). */
    const val KEY_SIZE = "subtitle_size"
    /** Değer: "#AARRGGBB" (metin rengi). */
    const val KEY_TEXT_COLOR = "subtitle_text_color"
    /** Değer: Background adı (BLACK | GRAY | TRANSPARENT | CUSTOM). */
    const val KEY_BG = "subtitle_bg"
    /** Değer: "#AARRGGBB" (arka plan = CUSTOM iken kullanılan renk). */
    const val KEY_BG_COLOR = "subtitle_bg_color"
    /** Değer: % 0-100, 10'ar kalın (sürgü adımı 10). */
    const val KEY_BG_OPACITY = "subtitle_bg_opacity"
    /** Değer: Edge adı (NONE | OUTLINE | DROP_SHADOW | RAISED | DEPRESSED). */
    const val KEY_EDGE = "subtitle_edge"
    /** Değer: "#AARRGGBB" (kenar rengi). */
    const val KEY_EDGE_COLOR = "subtitle_edge_color"
    /** Değer: "true" | "false" (kalın metin). */
    const val KEY_BOLD = "subtitle_bold"
    /** Değer: Position adı (BOTTOM | MIDDLE | TOP). */
    const val KEY_POSITION = "subtitle_position"

    /**
     * Must list the same keys that save writes.
     */
    val KEYS: List<String> = listOf(
        KEY_LANGUAGE, KEY_CUSTOM, KEY_SIZE, KEY_TEXT_COLOR, KEY_BG, KEY_BG_COLOR,
        KEY_BG_OPACITY, KEY_EDGE, KEY_EDGE_COLOR, KEY_BOLD, KEY_POSITION,
    )

    /** Tam ARGB metin renkleri. */
    val TEXT_COLORS: List<Pair<String, Long>> = listOf(
        "white" to 0xFFFFFFFFL,
        "yellow" to 0xFFFFEB3BL,
        "cyan" to 0xFF00E5FFL,
        "green" to 0xFF76FF03L,
        "pink" to 0xFFFF80ABL,
    )

    /** Tam ARGB kenar/gölge renkleri. */
    val EDGE_COLORS: List<Pair<String, Long>> = listOf(
        "black" to 0xFF000000L,
        "white" to 0xFFFFFFFFL,
        "gray" to 0xFF424242L,
    )
}
