/*
 * Resolves which device class the UI renders as, from the detected class, the stored mode
 * preference and the auto-touch switch.
 */
package com.eltedor.silatvpro.ui.touch

object TouchUiGate {

    /** Pure resolution - testable without Android. */
    fun effective(
        detected: DeviceClass,
        preference: UiModePreference,
        autoTouchEnabled: Boolean,
    ): DeviceClass {
        // With auto-touch off, the preference is ignored and TV always wins.
        if (!autoTouchEnabled) return DeviceClass.TV
        return when (preference) {
            UiModePreference.AUTO -> detected
            UiModePreference.TV -> DeviceClass.TV
            UiModePreference.PHONE -> DeviceClass.PHONE
            UiModePreference.TABLET -> DeviceClass.TABLET
        }
    }

    const val PREFS = "sila_tv_prefs"
    const val PREF_KEY = "ui_mode"
}
