/*
 * Persists the catalog copy of a played channel as the last live channel, ignoring any error.
 */
package com.eltedor.silatvpro

import com.eltedor.silatvpro.data.AceStreamResolver
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.LastLiveChannelStore

private suspend fun saveLastLiveChannel(channel: Channel, model: MainViewModel) {
    runCatching {
        // Matches by non-blank tvgId, else by equal name and group.
        val realChannel = when {
            channel.tvgId.isNotBlank() -> model.channels.firstOrNull {
                it.tvgId.isNotBlank() && it.tvgId == channel.tvgId
            }
            else -> null
        } ?: model.channels.firstOrNull {
            it.name == channel.name && it.group == channel.group
        }

        // Skips saving for non-live, AceStream or STB-command channels, and checks both the
        // matched URL and the played URL.
        if (
            realChannel?.isLive == true &&
            !realChannel.isAceStream &&
            realChannel.stbCmd == null &&
            !AceStreamResolver.isAceStreamUrl(realChannel.url) &&
            !AceStreamResolver.isAceStreamUrl(channel.url)
        ) {
            LastLiveChannelStore.save(realChannel)
        }
    }
}
