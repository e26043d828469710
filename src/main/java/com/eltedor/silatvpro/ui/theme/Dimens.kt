package com.eltedor.silatvpro.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.dp

/**
 * Merkezî boşluk / yuvarlama / elevation / hareket token'ları.
 */
object Dimens {
    // 4dp taban ritmi
    val spaceXxs = 2.dp
    val spaceXs = 4.dp
    val spaceSm = 8.dp
    val spaceMd = 12.dp
    val spaceLg = 16.dp
    val spaceXl = 22.dp
    val spaceXxl = 32.dp

    // Satır / kart iskeleti
    val screenPadding = 16.dp
    val rowSpacing = 22.dp
    val cardSpacing = 14.dp

    // Köşe yarıçapları
    val radiusSm = 8.dp
    val radiusMd = 12.dp
    val radiusLg = 16.dp
    val radiusXl = 18.dp
    /**
     * Larger than any half-height used here, so both ends render fully round.
     */
    val radiusPill = 999.dp

    // Yükselme
    val elevationNone = 0.dp
    val elevationCard = 2.dp
    val elevationRaised = 8.dp
    val elevationFocus = 16.dp

    // Odak ölçekleri
    const val focusScaleRow = 1.05f
    const val focusScaleCard = 1.12f

    /** Odak animasyonu süresi (ms) ve eğrisi. */
    const val focusAnimMs = 210
    /**
     * Control points (0.2, 0) and (0, 1) make the motion start quickly and settle slowly into the
     * end value.
     */
    val focusEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    const val focusScaleButton = 1.07f
    const val focusScaleMedium = 1.1f
    /**
     * 0.9 matches ScrimStrong's 0xE6 alpha (230/255 ≈ 0.90).
     */
    const val scrimStrongAlpha = 0.9f
    const val scrimSoftAlpha = 0.62f

    /** Geçiş süresi (ms). */
    const val transitionMs = 300

    // Form kontrolleri — dokunulabilir tuş yüksekliği.
    val actionButtonMinHeight = 56.dp

    // Odak çerçevesi kalınlığı
    val focusBorderWidth = 3.25.dp

    // Dikey poster kartları
    val posterAspectRatio = 0.68f
    val posterStdW = 150.dp
    val posterStdH = 225.dp
    /**
     * 168/150 = 1.12, the same factor as focusScaleCard. Both sizes keep 2:3 (150/225 and
     * 168/252).
     */
    val posterLargeW = 168.dp
    val posterLargeH = 252.dp

    // İnce hat, bölüm aralığı ve poster scrim yüksekliği
    val hairline = 1.dp
    val sectionSpacing = 24.dp
    val posterScrimHeight = 64.dp

    // Marka başlığı / slogan yazı boyları
    val brandTitleSize = 30
    /**
     * These are plain Ints with no unit attached.
     */
    val brandTaglineSize = 14

    val heroHeight = 316.dp
}
