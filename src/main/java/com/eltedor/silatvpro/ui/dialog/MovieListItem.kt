/*
 * Renders one poster entry for each index of a list of TMDb similar movies inside a lazy list,
 * wrapping a PosterCard in a box 116 dp wide. Clicking builds a non-live Channel from that movie
 * and passes it to onOpenSimilar.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eltedor.silatvpro.data.TMDbRepository
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.PosterCard

private class MovieListItem(
    private val items: List<TMDbRepository.SimilarMovie>,
    private val onOpenSimilar: (Channel) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws, so callers must pass indices below items.size.
        val movie = items[index]
        Box(
            modifier = Modifier.width(116.dp),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false,
        ) {
            // A missing poster URL becomes an empty string for both the card image and the Channel
            // logo.
            PosterCard(
                title = movie.title,
                imageUrl = movie.posterUrl.orEmpty(),
                null,
                null,
                onClick = {
                    // Similar titles open as a TMDb movie entry.
                    onOpenSimilar(
                        Channel(
                            name = movie.title,
                            group = "",
                            url = "tmdb://movie/${movie.id}",
                            logo = movie.posterUrl.orEmpty(),
                            isLive = false,
                        )
                    )
                },
            )
        }
    }

}
