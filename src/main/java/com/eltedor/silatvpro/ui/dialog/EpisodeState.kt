package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.provider.SourceItem

/** What the episode dialog shows. */
sealed class EpisodeState {
    /**
     * Each state carries the series title, so it stays available while loading, once loaded, and
     * on error.
     */
    abstract val seriesTitle: String

    data class Loading(override val seriesTitle: String) : EpisodeState()

    data class Loaded(
        override val seriesTitle: String,
        val episodes: List<SourceItem>,
        /** Number of entries left out of [episodes]. */
        val excluded: Int,
    ) : EpisodeState()

    data class Error(override val seriesTitle: String, val message: String) : EpisodeState()
}
