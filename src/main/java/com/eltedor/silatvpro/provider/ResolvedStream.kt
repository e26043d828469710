package com.eltedor.silatvpro.provider

/** Result of resolving one episode page into a playable stream. */
data class ResolvedStream(
    val url: String,
    val kind: StreamKind,
    /** Display name for the file. */
    val fileName: String,
    val sizeBytes: Long?,
    /** License endpoint for the stream. */
    val licenseUrl: String,
    val sourcePageUrl: String,
    /** Extra headers for the player. */
    val headers: Map<String, String> = emptyMap(),
    /** Other playable files on the same page. */
    val alternatives: List<ResolvedStream> = emptyList()
)
