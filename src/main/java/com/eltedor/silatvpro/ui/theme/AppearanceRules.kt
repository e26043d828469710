/*
 * Converts appearance settings between a string key/value store and an immutable State, and
 * derives every colour the UI needs from that State. load takes a lookup function, replaces each
 * missing or invalid value with a default, and produces a State; save turns a State back into a
 * key-to-value map. The accent, sidebar and focus helpers all go through resolvedAccentId, so an
 * accent that cannot be resolved always falls back to the default purple. The colour maths (WCAG
 * luminance and contrast, channel mixing, HSV conversion) is pure and depends only on its
 * arguments.
 */
package com.eltedor.silatvpro.ui.theme

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

object AppearanceRules {

    // ─── Ortak anahtar adları ──────────────────────────────────────────

    const val KEY_ACCENT = "accent_color"
    const val KEY_ACCENT_CUSTOM = "accent_custom"
    const val KEY_FOCUS = "focus_color"
    const val KEY_FONT = "font_scale"
    const val KEY_POSTER_SCALE = "poster_scale_pct"
    const val KEY_POSTER_ORIENTATION = "poster_orientation"
    const val KEY_MOTION = "motion_mode"
    const val KEY_LOW_MEMORY = "low_memory_mode"
    /**
     * Only read as a fallback by load when KEY_POSTER_SCALE is missing or not an integer; save
     * never writes it, and it is not in KEYS.
     */
    const val LEGACY_POSTER_SIZE = "poster_size"

    /** Görünümü etkileyen tüm anahtarlar. */
    val KEYS: List<String> = listOf(
        KEY_ACCENT, KEY_ACCENT_CUSTOM, KEY_FOCUS, KEY_FONT,
        KEY_POSTER_SCALE, KEY_POSTER_ORIENTATION, KEY_MOTION, KEY_LOW_MEMORY
    )

    // ─── Accent (ana vurgu) ───────────────────────────────────────────

    /** Varsayılan vurgu; bu id'de tema vurgusu üretilmez (themeAccentOrNull null döner). */
    const val DEFAULT_ACCENT = "purple"
    const val CUSTOM_ACCENT = "custom"
    /** Özel renkte izin verilen en düşük parlaklık (V). */
    const val CUSTOM_MIN_VALUE = 0.4f

    data class Accent(val id: String, val dark: Long, val light: Long)

    /** Her vurgu için koyu/açık mod karşılıkları. */
    val PALETTE: List<Accent> = listOf(
        Accent("pink", 0xFFEC407A, 0xFFC2185B),
        Accent("blue", 0xFF2196F3, 0xFF1565C0),
        Accent("green", 0xFF43A047, 0xFF2E7D32),
        Accent("purple", 0xFF7C4DFF, 0xFF5A46C0),
        Accent("amber", 0xFFFFB300, 0xFFA05F00),
        Accent("rose", 0xFFE8798F, 0xFFB0405A),
        Accent("gray", 0xFF90A4AE, 0xFF546E7A),
        Accent("red", 0xFFEF5350, 0xFFC62828),
        Accent("teal", 0xFF26C6DA, 0xFF00838F),
        Accent("orange", 0xFFFF7043, 0xFFBF360C)
    )

    /**
     * Returns null for a null id, for an unknown id, and for "custom", which has no palette entry.
     */
    fun paletteById(id: String?): Accent? = PALETTE.firstOrNull { it.id == id }

    // ─── Focus border rengi ───────────────────────────────────────────

    const val FOCUS_LAVENDER = 0xFFC4B5FD
    const val FOCUS_YELLOW = 0xFFFFD600

    /** Odak kenarlığı rengi. */
    enum class FocusColor(val key: String, val argb: Long, val tr: String, val en: String) {
        /**
         * The stored key is "lavender", not the enum name, so persistence must use key rather than
         * name (GOLD is likewise stored as "yellow").
         */
        PURPLE("lavender", 0xFFC4B5FD, "Mor", "Purple"),   // varsayılan
        BLUE("blue", 0xFF42A5F5, "Mavi", "Blue"),
        TURQUOISE("turquoise", 0xFF26C6DA, "Turkuaz", "Turquoise"),
        GREEN("green", 0xFF66BB6A, "Yeşil", "Green"),
        LIME("lime", 0xFFC6FF00, "Lime", "Lime"),
        ORANGE("orange", 0xFFFF9800, "Turuncu", "Orange"),
        RED("red", 0xFFFF5252, "Kırmızı", "Red"),
        PINK("pink", 0xFFFF4FA3, "Pembe", "Pink"),
        GOLD("yellow", 0xFFFFD600, "Altın", "Gold"),
        WHITE("white", 0xFFFFFFFF, "Beyaz", "White");

        companion object {
            val DEFAULT = PURPLE
            /**
             * A null or unknown key gives PURPLE, so a corrupt stored value never causes an error.
             */
            fun fromKey(key: String?): FocusColor = entries.firstOrNull { it.key == key } ?: DEFAULT
        }
    }

    // ─── Yazı boyutu ──────────────────────────────────────────────────

    enum class FontSize(val key: String, val scale: Float) {
        SMALL("small", 0.9f),
        NORMAL("normal", 1.0f),
        LARGE("large", 1.15f)
    }

    // ─── Hareket ──────────────────────────────────────────────────────

    enum class Motion(val key: String) { SHORT("short"), REDUCED("reduced") }

    // ─── Poster yönü ──────────────────────────────────────────────────
    enum class Orientation(val key: String) { VERTICAL("vertical"), HORIZONTAL("horizontal") }

    /** Görünüm ayarlarının tümü. */
    data class State(
        val accentId: String = DEFAULT_ACCENT,
        val customArgb: Long? = null,
        val focus: FocusColor = FocusColor.DEFAULT,
        val font: FontSize = FontSize.NORMAL,
        val motion: Motion = Motion.SHORT,
        val posterPct: Int = POSTER_DEFAULT,      // 100 = temel boyut
        val orientation: Orientation = Orientation.VERTICAL,
        val lowMemory: Boolean = false
    ) {
        /** Reduced motion = düşük bellek açıkken KENDİLİĞİNDEN de açık. */
        val effectiveReducedMotion: Boolean get() = motion == Motion.REDUCED || lowMemory
        /**
         * Uses the resolved id, so an unknown accent id, or "custom" with no colour, also counts
         * as the default accent.
         */
        val isDefaultAccent: Boolean get() = resolvedAccentId(this) == DEFAULT_ACCENT
    }

    const val POSTER_MIN = 70
    const val POSTER_DEFAULT = 100
    const val POSTER_MAX = 140
    /** Bir adımdaki yüzde değişimi. */
    const val POSTER_STEP = 10

    fun defaultState(): State = State()

    /** Okuma: geçersiz/boş değer varsayılana döner. */
    fun load(read: (String) -> String?): State {
        // The custom colour is parsed whatever accent is selected, so it stays in State and can be
        // saved again even while a palette accent is active.
        val custom = parseHex(read(KEY_ACCENT_CUSTOM))
        val accent = read(KEY_ACCENT)
        val accentId = when {
            // "custom" is accepted only if the stored hex parses; otherwise the next check also
            // fails (custom is not in PALETTE) and the result is DEFAULT_ACCENT.
            accent == CUSTOM_ACCENT && custom != null -> CUSTOM_ACCENT
            paletteById(accent) != null -> accent!!
            else -> DEFAULT_ACCENT
        }
        // read is called once for each enum entry compared inside firstOrNull, so it must return
        // the same value for the same key on every call.
        return State(
            accentId = accentId,
            customArgb = custom,
            focus = FocusColor.fromKey(read(KEY_FOCUS)),
            font = FontSize.entries.firstOrNull { it.key == read(KEY_FONT) } ?: FontSize.NORMAL,
            motion = Motion.entries.firstOrNull { it.key == read(KEY_MOTION) } ?: Motion.SHORT,
            posterPct = read(KEY_POSTER_SCALE)?.trim()?.toIntOrNull()?.let(::clampPoster)
                ?: legacyPosterPct(read(LEGACY_POSTER_SIZE)),
            orientation = Orientation.entries.firstOrNull {
                it.key == read(KEY_POSTER_ORIENTATION)
            } ?: Orientation.VERTICAL,
            lowMemory = read(KEY_LOW_MEMORY) == "on"
        )
    }

    /** Yazma: anahtar→değer. customArgb yoksa KEY_ACCENT_CUSTOM yazılmaz. */
    fun save(s: State): Map<String, String> = buildMap {
        put(KEY_ACCENT, s.accentId)
        // If customArgb is null the key is left out, so an older saved colour stays in the store
        // and load will read it again.
        s.customArgb?.let { put(KEY_ACCENT_CUSTOM, toHex(it)) }
        put(KEY_FOCUS, s.focus.key)
        put(KEY_FONT, s.font.key)
        put(KEY_MOTION, s.motion.key)
        put(KEY_POSTER_SCALE, s.posterPct.toString())
        put(KEY_POSTER_ORIENTATION, s.orientation.key)
        put(KEY_LOW_MEMORY, if (s.lowMemory) "on" else "off")
    }

    /** Eski poster_size değerini yüzdeye çevirir. */
    fun legacyPosterPct(legacy: String?): Int = when (legacy) {
        "small" -> 82
        "large" -> 122
        else -> 100
    }

    // ─── Poster ölçeği ────────────────────────────────────────────────

    /** 70..140 aralığına sıkıştırır. */
    fun clampPoster(pct: Int): Int = pct.coerceIn(POSTER_MIN, POSTER_MAX)
    /**
     * Each delta unit is 10 percent: stepPoster(130, 1) gives 140, and stepPoster(130, 2) gives
     * 150, which is clamped back to 140.
     */
    fun stepPoster(pct: Int, delta: Int): Int = clampPoster(pct + delta * POSTER_STEP)

    // ─── Vurgu rengi ──────────────────────────────────────────────────

    private fun resolvedAccentId(s: State): String = when {
        // Falls back when "custom" is selected but no colour is stored, which keeps the !! in
        // accentArgb from seeing null.
        s.accentId == CUSTOM_ACCENT && s.customArgb == null -> DEFAULT_ACCENT
        s.accentId != CUSTOM_ACCENT && paletteById(s.accentId) == null -> DEFAULT_ACCENT
        else -> s.accentId
    }

    /** Çözümlenmiş vurgu rengi; özel renk açık modda fazla parlaksa koyulaştırılır. */
    fun accentArgb(s: State, dark: Boolean): Long {
        // Only three results are possible: CUSTOM_ACCENT with a colour present, an id that exists
        // in PALETTE, or DEFAULT_ACCENT; so both !! lookups below always find a value.
        val id = resolvedAccentId(s)
        if (id == CUSTOM_ACCENT) {
            val argb = s.customArgb!!
            // Açık zeminde parlak özel renk %30 siyahla karıştırılır.
            if (!dark && luminance(argb) > 0.30) return mix(argb, 0xFF000000, 0.30)
            return argb
        }
        val p = paletteById(id)!!
        return if (dark) p.dark else p.light
    }

    /** Dinamik ColorScheme için: null dönerse varsayılan şema olduğu gibi kalır. */
    fun themeAccentOrNull(s: State, dark: Boolean): Long? =
        if (s.isDefaultAccent) null else accentArgb(s, dark)

    /** Odak kenarlığı rengi. */
    fun focusBorderArgb(s: State): Long = s.focus.argb

    const val V415_SIDEBAR_SELECTED = 0xFF4F3DBD
    const val V415_SIDEBAR_GLOW = 0xFF6B4EFF
    const val V415_FOCUS_STRONG = 0xFF6A2CF2

    /** Varsayılan vurguda sabit renkler, aksi halde koyu mod vurgusundan türetilir. */
    fun sidebarSelectedArgb(s: State): Long =
        if (s.isDefaultAccent) V415_SIDEBAR_SELECTED else mix(accentArgb(s, true), 0xFF000000, 0.30)
    /**
     * Derived from the dark-mode accent whatever the current theme, so the sidebar looks the same
     * in light and dark mode.
     */
    fun sidebarGlowArgb(s: State): Long =
        if (s.isDefaultAccent) V415_SIDEBAR_GLOW else accentArgb(s, true)
    /**
     * Darkened by only 15 percent, half the sidebar amount, so the strong focus colour stays
     * closer to the accent.
     */
    fun strongFocusArgb(s: State): Long =
        if (s.isDefaultAccent) V415_FOCUS_STRONG else mix(accentArgb(s, true), 0xFF000000, 0.15)

    // ─── Hex (#RRGGBB, A daima 0xFF) ──────────────────────────────────

    fun cssHex(argb: Long): String = "#%06X".format(argb and 0x00FFFFFFL)

    fun parseHex(text: String?): Long? {
        // A null input stops here; one leading "#" is optional, so "abc123" and "#abc123" parse
        // the same.
        val h = text?.trim()?.removePrefix("#") ?: return null
        // Requires exactly six hex digits, so short forms such as "#abc" and 8-digit ARGB strings
        // return null.
        if (h.length != 6 || h.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }) return null
        // Alpha is always forced to opaque, because the text holds only RGB.
        return 0xFF000000L or h.toLong(16)
    }

    /**
     * The alpha byte is masked off and the result is padded to six digits, so toHex(0xFF0000FF)
     * gives "#0000FF".
     */
    fun toHex(argb: Long): String =
        "#" + (argb and 0x00FFFFFFL).toString(16).padStart(6, '0').uppercase()

    // ─── Renk matematiği (saf — hem renk hem kontrast burada) ─────────

    const val ON_DARK = 0xFFFFFFFF
    const val ON_LIGHT = 0xFF111111

    /**
     * Each channel is clamped to 0..255 before packing, which absorbs rounding overshoot from mix
     * and hsvToArgb; alpha is always 0xFF.
     */
    private fun argb(r: Int, g: Int, b: Int): Long =
        0xFF000000L or
            (r.coerceIn(0, 255).toLong() shl 16) or
            (g.coerceIn(0, 255).toLong() shl 8) or
            b.coerceIn(0, 255).toLong()

    private fun channel(argb: Long, shift: Int): Int = ((argb shr shift) and 0xFF).toInt()

    /** WCAG göreli parlaklık. */
    fun luminance(argb: Long): Double {
        fun chan(c: Int): Double {
            val v = c / 255.0
            // sRGB linearisation: very dark values use the linear segment, all others use the 2.4
            // power curve.
            return if (v <= 0.03928) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * chan(channel(argb, 16)) +
            0.7152 * chan(channel(argb, 8)) +
            0.0722 * chan(channel(argb, 0))
    }

    /** WCAG kontrast oranı (1..21). */
    fun contrast(a: Long, b: Long): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // The lighter luminance always goes on top; the 0.05 offsets bound the ratio between 1
        // (equal colours) and 21 (white on black: 1.05 / 0.05).
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    /** Zemine göre daha iyi kontrastlı yazı: beyaz mı koyu mu. */
    fun onColor(bg: Long): Long =
        if (contrast(bg, ON_DARK) >= contrast(bg, ON_LIGHT)) ON_DARK else ON_LIGHT

    /** Doğrusal karışım: t=0 → a, t=1 → b. */
    fun mix(a: Long, b: Long, t: Double): Long {
        // Each channel is interpolated separately and rounded, and alpha is always reset to opaque
        // by argb.
        fun m(shift: Int) = (channel(a, shift) + (channel(b, shift) - channel(a, shift)) * t)
            .roundToInt()
        return argb(m(16), m(8), m(0))
    }

    /** HSV (h 0..360, s/v 0..1) → argb. */
    fun hsvToArgb(h: Float, s: Float, v: Float): Long {
        // Wraps any hue into 0..360: -30 becomes 330, and 360 becomes 0.
        val hh = ((h % 360f) + 360f) % 360f
        val c = v * s
        // x is the second-largest component; for h=120, s=1, v=1, c=1 and x=1 * (1 - |2 % 2 - 1|)
        // = 0, so the hh<180 branch gives (0, 1, 0), which is pure green.
        val x = c * (1f - abs((hh / 60f) % 2f - 1f))
        val m = v - c
        val (r, g, b) = when {
            hh < 60 -> Triple(c, x, 0f)
            hh < 120 -> Triple(x, c, 0f)
            hh < 180 -> Triple(0f, c, x)
            hh < 240 -> Triple(0f, x, c)
            hh < 300 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        // m lifts all three components so that the largest equals v before scaling to 0..255.
        return argb(((r + m) * 255f).roundToInt(), ((g + m) * 255f).roundToInt(), ((b + m) * 255f).roundToInt())
    }

    /** argb → HSV. */
    fun argbToHsv(argb: Long): Triple<Float, Float, Float> {
        val r = channel(argb, 16) / 255f
        val g = channel(argb, 8) / 255f
        val b = channel(argb, 0) / 255f
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        val d = mx - mn
        val h = when {
            d == 0f -> 0f
            // The remainder can be negative: r=1, g=0, b=0.5 gives d=1 and (0 - 0.5) % 6 = -0.5,
            // so h=-30, which the step below turns into 330.
            mx == r -> 60f * (((g - b) / d) % 6f)
            mx == g -> 60f * (((b - r) / d) + 2f)
            else -> 60f * (((r - g) / d) + 4f)
        }.let { if (it < 0f) it + 360f else it }
        // Black gives saturation 0, which avoids dividing by zero; greys also get hue 0 through
        // the d == 0 case.
        val s = if (mx == 0f) 0f else d / mx
        return Triple(h, s, mx)
    }

    /** Renk seçiciden argb; doygunluk 0..1, parlaklık 0.4..1 aralığına sıkıştırılır. */
    fun customColor(h: Float, s: Float, v: Float): Long =
        hsvToArgb(h, s.coerceIn(0f, 1f), v.coerceIn(CUSTOM_MIN_VALUE, 1f))
}
