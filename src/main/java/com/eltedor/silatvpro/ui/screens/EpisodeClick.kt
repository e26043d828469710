/*
 * Wraps an episode and its callback so that invoking it passes that episode on.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

private class EpisodeClick(
    private val onEpisodeSelected: (Channel) -> Unit,
    private val ep: Channel,
) : () -> Unit {
    override fun invoke() {
        onEpisodeSelected(ep)
    }
}
