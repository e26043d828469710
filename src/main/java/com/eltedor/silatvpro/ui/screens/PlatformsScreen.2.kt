package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.ui.theme.Dimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Movies section of the platforms list: a section label followed by a row of
// (platform, channel) entries.
private fun LazyListScope.platformMoviesItems(
    lang: Lang,
    movies: List<Pair<String, Channel>>,
    scope: CoroutineScope,
    onChannelClick: (Channel) -> Unit
) {
    item {
        PlatformSectionLabel(t("movies", lang), Dimens.spaceSm)
    }
    item {
        // Callbacks take indices into movies and are remembered keyed on movies, so a new list
        // yields lambdas whose indices match the mapped entries.
        PlatformContentRow(
            movies.map { (platform, channel) ->
                PlatformRowEntry(platform, channel.name, channel.logo, channel.year)
            },
            remember(movies) {
                { index: Int ->
                    val url = movies[index].second.url
                    // Favorite status is matched by URL, not by Channel identity.
                    FavoritesRepository.favorites.any { it.url == url }
                }
            },
            remember(scope, movies) {
                { index: Int ->
                    scope.launch {
                        FavoritesRepository.toggle(movies[index].second)
                    }
                    // Returns Unit explicitly so the lambda is (Int) -> Unit rather than returning
                    // the Job from launch.
                    Unit
                }
            },
            remember(onChannelClick, movies) {
                { index: Int -> onChannelClick(movies[index].second) }
            }
        )
    }
}
