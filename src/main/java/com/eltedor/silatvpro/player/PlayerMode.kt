package com.eltedor.silatvpro.player

/**
 * Kullanıcının seçebileceği oynatıcı modları.
 *
 *  - [INTERNAL] → Uygulama içi oynatıcı. Varsayılan mod.
 *  - [EXTERNAL] → Harici oynatıcı.
 */
enum class PlayerMode(val key: String) {
    /**
     * These keys are the stored values. Renaming one makes saved settings fall back to DEFAULT.
     */
    INTERNAL("internal"),
    EXTERNAL("external"),
    ;

    companion object {
        /** Varsayılan: uygulama içi player. */
        val DEFAULT = INTERNAL

        /** Kayıtlı string anahtarından [PlayerMode] üretir. Bilinmeyen değerlerde [DEFAULT] döner. */
        fun fromKey(key: String?): PlayerMode = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
