package com.eltedor.silatvpro.provider

/**
 * A pinned blocklist source. [sha256Hex] is the expected digest of the file at
 * [url]; [version] is the pinned release tag.
 */
data class PinnedList(
    val name: String,
    val url: String,
    val sha256Hex: String,
    val sizeBytes: Int,
    val version: String,
    /** Stable source id (not a version). */
    val id: String = "stevenblack",
    val format: ListFormat = ListFormat.HOSTS,
    val license: String = "",
    val homepage: String = "",
    /** Minimum number of entries expected in a parsed snapshot. */
    val minEntries: Int = AdBlockSources.MIN_ENTRIES,
)
