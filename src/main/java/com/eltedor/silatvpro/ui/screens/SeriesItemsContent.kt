package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Series

class SeriesItemsContent(private val items: List<Series>, private val lang: Lang, private val onPlay: (Series) -> Unit, private val expandedState: MutableState<Pair<String, Int>?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // A row's identity is name plus group title, e.g. "A" and "B" give "A|B".
        val key = s.name + "|" + s.groupTitle
        // Only the row matching the expanded key gets its season; all others get null.
        val ex = expandedState.value?.takeIf { it.first == key }
        // Keyed on the row key, so the handler is rebuilt when the row changes.
        val onExpand: (Int) -> Unit = remember(key) { { season: Int -> expandedState.value = (key to season) } }
        val onPlayEpisode: (Series) -> Unit = remember(onPlay) { { ep: Series -> onPlay(ep) } }
        PlatformSeriesRow(s, lang, ex?.second,
            onExpand, onPlayEpisode)
    }
}
