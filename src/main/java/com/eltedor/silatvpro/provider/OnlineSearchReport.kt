package com.eltedor.silatvpro.provider

/**
 * The full result of one online search across every source: the per-source state
 * (searched / not supported / failed / disabled) and the resolved catalog groups.
 */
data class OnlineSearchReport(
    val sources: List<SourceReport>,
    val groups: List<ResultGroup>,
) {
    /**
     * FAILED counts as searched because a search was attempted; only NOT_SUPPORTED and DISABLED
     * sources count as not searched.
     */
    val anySearched: Boolean get() = sources.any { it.state == SourceReport.State.SEARCHED || it.state == SourceReport.State.FAILED }
    val totalResults: Int get() = groups.sumOf { it.results.size }
}
