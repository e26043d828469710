package com.eltedor.silatvpro.player

/** Video kalite seçenekleri. maxHeight=-1 ise kaynak kaliteyi korur. */
enum class VideoQuality(val maxHeight: Int) {
    /**
     * Only the P values' heights reach setMaxVideoSize; AUTO and SOURCE are handled by case, so 0
     * and -1 are never used as heights.
     */
    AUTO(0),     // Player otomatik karar verir
    P1080(1080), // Max 1080p
    P720(720),   // Max 720p
    P480(480),   // Max 480p
    SOURCE(-1),  // Kaynak kalite — sınır yok
}
