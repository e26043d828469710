/*
 * Picks how a play click on a channel is handled, testing channel kinds in a fixed order before
 * the player mode is consulted.
 */
package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.data.AceStreamResolver
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.player.AloulaResolver
import com.eltedor.silatvpro.player.PlayerMode
import com.eltedor.silatvpro.player.YouTubeResolver

/**
 * Central routing for PLAY CLICKS on the touch profile.
 */
object TouchPlaybackRoute {

    enum class Route { ALOULA, ACESTREAM, YOUTUBE, STB, EXTERNAL, INTERNAL }

    /**
     * The first matching branch wins, so special, AceStream, YouTube and STB channels never reach
     * the mode check.
     */
    fun route(ch: Channel, mode: PlayerMode): Route = when {
        AloulaResolver.isSpecial(ch) -> Route.ALOULA
        ch.isAceStream -> Route.ACESTREAM
        YouTubeResolver.isYouTubeUrl(ch.url) -> Route.YOUTUBE
        ch.stbCmd != null -> Route.STB
        mode == PlayerMode.EXTERNAL && !forceInternal(ch) -> Route.EXTERNAL
        else -> Route.INTERNAL
    }

    /** URLs that always play in the internal player. */
    fun forceInternal(ch: Channel): Boolean =
        AceStreamResolver.isAceStreamUrl(ch.url) || ch.url.startsWith("content://")
}
