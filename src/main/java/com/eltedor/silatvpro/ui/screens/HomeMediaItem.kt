/*
 * Holds one home media entry: its channel, title, image URL, and optional year, progress and
 * rating.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

internal data class HomeMediaItem(
    val channel: Channel,
    val title: String,
    val imageUrl: String,
    val year: Int?,
    val progress: Float? = null,
    val rating: Double? = null
)
