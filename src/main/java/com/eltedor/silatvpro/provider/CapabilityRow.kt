package com.eltedor.silatvpro.provider

/** One row of app capability matrix. */
data class CapabilityRow(
    val id: String,
    val name: String,
    val url: String,
    val type: String,
    val officialApi: String,
    val searchAndDetails: String,
    val episodes: String,
    val authorizedStream: String,
    val media3: String,
    val testStatus: String,
    val gaps: String,
    val streamsToMedia3: Boolean
)
