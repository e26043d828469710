/*
 * Defines the left-menu entries, each pairing a constant with the emoji icon string shown for it.
 */
package com.eltedor.silatvpro.i18n

/** Sol menü öğeleri */
enum class MenuItem(val icon: String) {
    HOME("🏠"),
    PLATFORMS("🎞️"),
    LIVE("📺"),
    SPORTS("⚽"),
    MOVIES("🎬"),
    /**
     * Shares its icon with LIVE, so an icon alone cannot identify an entry.
     */
    SERIES("📺"),
    FAVORITES("⭐"),
    ACESTREAM("▶"),
    MULTIVIEW("🔲"),       // çoklu izleme
    SEARCH("🔎"),
    NEW_ADDED("🆕"),
    WORLD_TV("🌍"),
    LOCAL_MEDIA("💾"),
    EXTENSIONS("🧩"),
    SETTINGS("⚙");
}
