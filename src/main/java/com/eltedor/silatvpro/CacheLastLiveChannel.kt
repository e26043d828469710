/*
 * Finds the list entry matching a played channel and saves it as the last live channel only if it
 * is live, not AceStream, and has no stbCmd.
 */
package com.eltedor.silatvpro

import com.eltedor.silatvpro.data.AceStreamResolver
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.LastLiveChannelStore

fun cacheLastLiveChannel(ch: Channel, model: MainViewModel) {
    runCatching {
        val canonical = if (ch.tvgId.isNotBlank()) {
            model.channels.firstOrNull { it.tvgId.isNotBlank() && it.tvgId == ch.tvgId }
        } else {
            null
        } ?: model.channels.firstOrNull { it.name == ch.name && it.group == ch.group }
        if (canonical != null && canonical.isLive &&
            !canonical.isAceStream &&
            canonical.stbCmd == null &&
            !AceStreamResolver.isAceStreamUrl(canonical.url) &&
            !AceStreamResolver.isAceStreamUrl(ch.url)
        ) {
            LastLiveChannelStore.save(canonical)
        }
    }
}
