/*
 * Resolves a channel's stream, selecting a copy with the resolved address on success, or toasting
 * the failure message and closing the player.
 */
package com.eltedor.silatvpro

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.player.AloulaResolver

internal suspend fun resolveAndSelectChannel(
    channel: Channel,
    context: Context,
    selectedChannel: MutableState<Channel?>,
    showPlayer: MutableState<Boolean>
) {
    when (val result = AloulaResolver.resolve(channel)) {
        is AloulaResolver.Result.Resolved -> {
            // The copy keeps the original channel's other fields and swaps only the URL and the
            // request headers.
            selectedChannel.value = channel.copy(
                url = result.url,
                httpHeaders = result.headers
            )
        }
        is AloulaResolver.Result.Failed -> {
            Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            showPlayer.value = false
        }
    }
}
