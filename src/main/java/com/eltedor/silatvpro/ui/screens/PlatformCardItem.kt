package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.eltedor.silatvpro.data.PlatformFavoritesStore
import com.eltedor.silatvpro.engine.PlatformEngine
import com.eltedor.silatvpro.i18n.Lang

// Her platform icin bir kart ekler; kartin lambda'lari platform degismedikce ayni referansla hatirlanir.
internal fun LazyListScope.platformCardItems(
    items: List<PlatformEngine.Platform>,
    cardWidth: Dp,
    cardHeight: Dp,
    counts: Map<String, Int>,
    currentPlatform: PlatformEngine.Platform?,
    lang: Lang,
    selected: MutableState<PlatformEngine.Platform?>,
    expanded: MutableState<Boolean>,
) {
    items(items) { p ->
        val m = Modifier.width(cardWidth).height(cardHeight)
        // A platform with no entry in counts shows 0.
        val count = counts[p.id] ?: 0
        // Compared by id, so no card is active when currentPlatform is null.
        val active = p.id == currentPlatform?.id
        val lng = lang
        val fav = PlatformFavoritesStore.isFavorite(p.id)
        val onClick: () -> Unit =
            remember(p) {
                PlatformClickAction(p)
            }
        val onLong: () -> Unit =
            remember(p) {
                PlatformExpandAction(p, selected, expanded)
            }
        PlatformCard(m, p, count, active, lng, fav, onClick, onLong)
    }
}
