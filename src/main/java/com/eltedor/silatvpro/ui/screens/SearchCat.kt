/*
 * Search categories, each paired with a fixed label key string.
 */
package com.eltedor.silatvpro.ui.screens

internal enum class SearchCat(
    val labelKey: String,
) {
    ALL("all"),
    TV("live_tv"),
    FILM("movies"),
    SERIES("series"),
    FAV("favorites"),
}
