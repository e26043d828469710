/*
 * Shows film entries as a poster grid. MovieScreen drops channels that have a series name, then
 * shows loading, empty or grid state. MoviePosterGrid pairs each film with a key built from its
 * url and lays cards out in adaptive columns whose minimum width follows the card orientation
 * setting.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.EmptyState
import com.eltedor.silatvpro.ui.components.focusVioletStrong
import com.eltedor.silatvpro.ui.components.LoadingState
import com.eltedor.silatvpro.ui.components.PosterCard
import com.eltedor.silatvpro.ui.components.PosterCardWide
import com.eltedor.silatvpro.ui.components.withStableKeys
import com.eltedor.silatvpro.ui.theme.AppearanceController
import com.eltedor.silatvpro.ui.theme.Dimens
import com.eltedor.silatvpro.ui.theme.PosterSizeController

@Composable
fun MovieScreen(
    filteredChannels: List<Channel>,
    loading: Boolean,
    lang: Lang,
    onSelect: (Channel) -> Unit
) {
    // The filter reruns only when filteredChannels changes, not on every recomposition.
    val movies = remember(filteredChannels) {
        filteredChannels.filter { it.seriesName == null }
    }

    // Loading is checked first, so a spinner shows even if earlier results are still in the list.
    if (loading) LoadingState()
    else if (movies.isEmpty()) EmptyState("🎬", t("no_results", lang))
    else MoviePosterGrid(movies, onSelect)
}

@Composable
fun MoviePosterGrid(movies: List<Channel>, onSelect: (Channel) -> Unit) {
    // The grid keys items by the pair's first value, so focus and scroll stay on the same film
    // when the list changes.
    val keyedMovies = remember(movies) { withStableKeys(movies) { it.url } }
    val wide = AppearanceController.horizontalCards
    // Wide cards need a 260dp base and portrait cards 108dp, before gridMinSize adjusts the value.
    val minPosterWidth = PosterSizeController.gridMinSize(
        if (wide) 260.dp else 108.dp
    )
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minPosterWidth),
        contentPadding = PaddingValues(bottom = Dimens.spaceXxl),
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceMd)
    ) {
        // The key half of each pair is ignored here; only the channel is drawn.
        items(keyedMovies, key = { it.first }) { (_, ch) ->
            if (wide) PosterCardWide(ch.name, ch.logo, ch.rating, ch.year, focusVioletStrong) { onSelect(ch) }
            else PosterCard(ch.name, ch.logo, ch.rating, ch.year, focusVioletStrong) { onSelect(ch) }
        }
    }
}
