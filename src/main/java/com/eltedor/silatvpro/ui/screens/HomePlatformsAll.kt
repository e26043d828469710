/*
 * Returns whatever visibleHomePlatforms gives for the channels, with no further changes.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

internal suspend fun homePlatformsAll(channels: List<Channel>): List<HomePlatformEntry> {
    return visibleHomePlatforms(channels)
}
