package com.eltedor.silatvpro.provider

/** Why one source did or did not contribute to an online search, with its result count. */
data class SourceReport(
    val sourceId: String,
    val sourceName: String,
    val state: State,
    val message: String?,
    val count: Int = 0,
) {
    enum class State { SEARCHED, FAILED, NOT_SUPPORTED, DISABLED }
}
