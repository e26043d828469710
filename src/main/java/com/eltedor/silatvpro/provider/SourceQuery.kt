package com.eltedor.silatvpro.provider

/**
 * A search request handed to a [SourceProvider]. [text] is the user's free query;
 * [limit] is the requested result count. [safeLimit] and [safePage] give the values
 * clamped to their valid ranges.
 */
data class SourceQuery(
    val text: String,
    val limit: Int = DEFAULT_LIMIT,
    /** One-based page. */
    val page: Int = 1
) {
    /**
     * For example, a limit of 0 becomes 1 and a limit of 200 becomes 50.
     */
    val safeLimit: Int get() = limit.coerceIn(1, MAX_LIMIT)

    /**
     * Zero or negative pages become 1; there is no upper bound.
     */
    val safePage: Int get() = if (page < 1) 1 else page

    companion object {
        const val DEFAULT_LIMIT = 20

        // Upper bound for a single search.
        const val MAX_LIMIT = 50
    }
}
