package com.eltedor.silatvpro.ui.screens

/** Favoriler: sekmeli görünüm (tümü / canlı / film / dizi). */
enum class FavTab(val labelKey: String) {
    /**
     * Each tab carries a string key, unlike ExtFilter's fixed label pairs.
     */
    ALL("all"),
    TV("live_tv"),
    FILM("movies"),
    SERIES("series"),
}
