package com.eltedor.silatvpro.model

/**
 * Map keys hold each season once; season order follows the Map passed in.
 */
data class Series(
    val name: String,
    val posterUrl: String,
    val groupTitle: String,
    // season → list of episode Channels
    val seasons: Map<Int, List<Channel>>
)
