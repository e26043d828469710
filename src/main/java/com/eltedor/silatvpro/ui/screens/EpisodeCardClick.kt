/*
 * Pairs a callback with one episode, so a no-argument click passes that episode on.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

internal class EpisodeCardClick(
    private val onEpisode: (Channel) -> Unit,
    private val episode: Channel
) : () -> Unit {
    override fun invoke() {
        onEpisode(episode)
    }
}
