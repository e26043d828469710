/*
 * Lets screens check a channel's favorite status and toggle it asynchronously.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

interface ChannelFavoriteController {
    fun isFavorite(channel: Channel): Boolean
    suspend fun toggle(channel: Channel)
}
