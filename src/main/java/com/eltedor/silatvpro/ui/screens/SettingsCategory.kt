/*
 * Defines the settings categories, each pairing an emoji icon with a key string.
 */
package com.eltedor.silatvpro.ui.screens

/**
 * Declaration order sets each entry's ordinal and the order entries appear in values().
 */
internal enum class SettingsCategory(val icon: String, val key: String) {
    PLAYBACK ("▶️", "sett_playback"), 
    PLAYLIST ("📄", "sett_playlist"), 
    APPEARANCE("🎨", "sett_appearance"), 
    NAVIGATION("🧭", "sett_navigation"),
    SUBTITLES("💬", "sett_subtitles"),
    NETWORK("🌐", "sett_network"),
    LANGUAGE("🌍", "sett_language"),
    APPLICATION("⬆", "sett_application"),
    ABOUT("ℹ️", "sett_about")
}
