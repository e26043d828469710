package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.data.world.WorldTvRepository
import com.eltedor.silatvpro.model.Channel

/**
 * Resolve a channel's current stream via the worldTV repo, then fire onPlay() with the
 * resolved channel, or with the original one if resolving fails.
 */
private suspend fun resolveAndPlay(
    ch: Channel,
    favChannels: List<Channel>,
    onPlay: (Channel) -> Unit,
    resolving: MutableState<Boolean>,
) {
    resolving.value = true
    // Any exception falls back to the unresolved channel, so onPlay is still called.
    val resolved = try { WorldTvRepository.pickStream(ch, favChannels) } catch (e: Exception) { ch }
    // Cleared before onPlay, so an exception thrown by onPlay still leaves resolving false.
    resolving.value = false
    onPlay(resolved)
}
