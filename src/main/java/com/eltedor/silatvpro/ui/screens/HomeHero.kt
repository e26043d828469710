/*
 * Holds hero data: a channel, its kind, optional progress, and a title that defaults to the
 * channel name.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

internal data class HomeHero(
    val channel: Channel,
    val kind: HomeHeroKind,
    val progress: Float? = null,
    val title: String = channel.name
)
