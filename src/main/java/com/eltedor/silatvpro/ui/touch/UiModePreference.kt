/*
 * Lists the selectable UI modes with their stored keys.
 */
package com.eltedor.silatvpro.ui.touch

/** How the device should be rendered. */
enum class UiModePreference(val key: String) {
    AUTO("auto"), PHONE("phone"), TABLET("tablet"), TV("tv");

    companion object {
        /**
         * Unknown or null keys fall back to AUTO.
         */
        fun fromKey(key: String?): UiModePreference =
            entries.firstOrNull { it.key == key } ?: AUTO
    }
}
