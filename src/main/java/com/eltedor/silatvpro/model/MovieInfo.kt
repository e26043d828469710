/*
 * Holds the descriptive data for one movie as an immutable value, in which only the title can
 * never be null.
 */
package com.eltedor.silatvpro.model

/**
 * Callers must pass the first five arguments, even when they are null; the remaining eleven
 * default to null, so they can be left out or set by name.
 */
data class MovieInfo(
    val title: String,
    val overview: String?,
    val releaseDate: String?,
    val posterUrl: String?,
    val trailerUrl: String?,
    val rating: Double? = null,
    val runtimeMinutes: Int? = null,     // runtime dakika
    val genres: String? = null,
    val castCount: Int? = null,
    val tmdbId: Int? = null,
    val backdropUrl: String? = null,     // geniş arka plan görseli
    val director: String? = null,        // yönetmen
    val topCast: String? = null,
    val productionCountry: String? = null,
    val originalLanguage: String? = null,
    val productionCompanies: String? = null
)
