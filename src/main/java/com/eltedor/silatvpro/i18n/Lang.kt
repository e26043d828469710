package com.eltedor.silatvpro.i18n

/**
 * 9 desteklenen dil.
 * `code` ISO 639-1 kısa kodu (tr/en/de/fr/es/it/pt/ru/ar).
 * `displayName` native dilde başlık (kullanıcı dilini okuyabilmesi için).
 * `flag` basit emoji bayrak (görsel kimlik için).
 */
enum class Lang(
    val code: String,
    val displayName: String,
    val flag: String,
    val rtl: Boolean = false,
) {
    TR("tr", "Türkçe", "🇹🇷"),
    EN("en", "English", "🇬🇧"),
    DE("de", "Deutsch", "🇩🇪"),
    FR("fr", "Français", "🇫🇷"),
    ES("es", "Español", "🇪🇸"),
    IT("it", "Italiano", "🇮🇹"),
    PT("pt", "Português", "🇵🇹"),
    RU("ru", "Русский", "🇷🇺"),
    /**
     * Only entry with rtl set; every other language keeps the false default.
     */
    AR("ar", "العربية", "🇸🇦", rtl = true);

    companion object {
        /**
         * Exact, case-sensitive match, so null, unknown codes, "EN" or "en-US" all fall back to
         * TR.
         */
        fun fromCode(code: String?): Lang =
            entries.firstOrNull { it.code == code } ?: TR
    }
}
