package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.data.world.WorldTvRepository
import com.eltedor.silatvpro.model.Channel

/**
 * Resolve a channel's current stream against the channels currently held in the state,
 * then fire onPlay() with the resolved channel, or with the original one if resolving fails.
 */
private suspend fun resolveAndPlayFromChannels(
    ch: Channel,
    channels: MutableState<List<Channel>>,
    onPlay: (Channel) -> Unit,
    resolving: MutableState<Boolean>,
) {
    resolving.value = true
    // Reads the state's list at call time, so the newest channels are used; any exception falls
    // back to ch.
    val resolved = try { WorldTvRepository.pickStream(ch, channels.value) } catch (e: Exception) { ch }
    // Reset before onPlay, so the flag is false even if onPlay throws.
    resolving.value = false
    onPlay(resolved)
}
