/*
 * When the disposable effect leaves composition, it releases each non-null player through
 * PlayerManager.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

import com.eltedor.silatvpro.player.PlayerManager

private class ReleasePlayersOnDispose(
    private val players: List<ExoPlayer?>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        players.filterNotNull().forEach { p ->
            runCatching { PlayerManager.release(p) }
        }
    }
}
