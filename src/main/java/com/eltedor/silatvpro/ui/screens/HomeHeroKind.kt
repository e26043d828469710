/*
 * Lists the five kinds a home hero can be tagged with.
 */
package com.eltedor.silatvpro.ui.screens

internal enum class HomeHeroKind {
    CONTINUE,
    MOVIE,
    SERIES,
    FAVORITE,
    VOD
}
