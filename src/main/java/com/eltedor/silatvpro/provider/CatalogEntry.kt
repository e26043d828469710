package com.eltedor.silatvpro.provider

/**
 * One source from the catalog, with its availability, search and playback support.
 * Only LICENSED_SEARCH entries with a provider id and licensed API search can be
 * searched in the app.
 */
data class CatalogEntry(
    val id: String,
    val name: String,
    val url: String,
    val type: SourceType,
    val status: VerificationStatus,
    val isShortened: Boolean = false,
    /** Provider id used for in-app search, or null. */
    val providerId: String? = null,
    val availability: Availability = Availability.UNCHECKED,
    val search: SearchSupport = SearchSupport.NOT_SUPPORTED,
    val playback: PlaybackSupport = PlaybackSupport.NONE,
    val note: String? = null,
    /** How long a validation of this entry stays fresh, in minutes. */
    val validationTtlMinutes: Int? = null
) {
    /**
     * Searchable only when all three hold: a LICENSED_SEARCH entry without a providerId, or
     * without LICENSED_API search, stays false.
     */
    val canSearchInApp: Boolean
        get() = type == SourceType.LICENSED_SEARCH &&
            providerId != null &&
            search == SearchSupport.LICENSED_API

    /**
     * A getter, so the type and UrlSafety.isSafe checks run on every read rather than once at
     * construction.
     */
    val canOpenInApp: Boolean
        get() = type == SourceType.WEB_PAGE && UrlSafety.isSafe(url)

    val canUseAsPlaylist: Boolean
        get() = type == SourceType.M3U_PLAYLIST && UrlSafety.isSafe(url)
}
