package com.eltedor.silatvpro.data.world

/**
 * A country in the world TV directory.
 *
 * @property code Country key (`ae`, `tr`, `us`...).
 * @property name Display name.
 * @property flag Flag emoji (may be empty).
 */
data class WorldCountry(
    val code: String,
    val name: String,
    val flag: String = ""
)
