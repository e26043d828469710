package com.eltedor.silatvpro.provider.filter

/**
 * One sub-resource request to be checked against the filters.
 *
 * [type] uses the canonical option values ([FilterTypes]). [method] is the
 * HTTP method (`$method=` scope).
 */
class FilterRequest(
    val url: String,
    val pageUrl: String?,
    val type: Int,
    val method: String = "GET",
    val hostRulesOnly: Boolean = false,
)
