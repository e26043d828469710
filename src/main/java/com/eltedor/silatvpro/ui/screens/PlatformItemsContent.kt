package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.eltedor.silatvpro.engine.PlatformEngine
import com.eltedor.silatvpro.i18n.Lang

class PlatformItemsContent(private val items: List<PlatformEngine.Platform>, private val cardWidth: Dp, private val cardHeight: Dp, private val counts: Map<String, Int>, private val selectedPlatform: PlatformEngine.Platform?, private val lang: Lang, private val selectedState: MutableState<PlatformEngine.Platform?>, private val expandedState: MutableState<Pair<String, Int>?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // remember(p) keeps both handlers stable across recompositions until the item at this
        // index changes.
        val onToggleFavorite = remember(p) { PlatformFavoriteToggle(p) }
        val onSelect = remember(p) { PlatformSelectAndCollapse(p, selectedState, expandedState) }
        // A platform missing from counts shows 0. Selection compares ids, so a null selection
        // highlights no card.
        PlatformCard(Modifier.width(cardWidth).height(cardHeight), p, counts[p.id] ?: 0, p.id == selectedPlatform?.id,
            lang, true, onToggleFavorite, onSelect)
    }
}
