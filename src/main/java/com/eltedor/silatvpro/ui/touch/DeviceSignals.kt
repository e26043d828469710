package com.eltedor.silatvpro.ui.touch

/**
 * Ham cihaz sinyalleri (Android'e özgü tespit → saf [DeviceProfile.classify]).
 *
 * [pcFeature] (`android.hardware.type.pc`) varsayılan olarak false'tur.
 */
data class DeviceSignals(
    val leanbackFeature: Boolean,
    val televisionFeature: Boolean,
    val uiModeTelevision: Boolean,
    val smallestScreenWidthDp: Int,
    val pcFeature: Boolean = false,
)
