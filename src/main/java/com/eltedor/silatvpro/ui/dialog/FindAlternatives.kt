/*
 * Returns AlternativeSources.movieAlternatives for the channel and library, passed through
 * unchanged, as its result.
 */
package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.data.AlternativeSources
import com.eltedor.silatvpro.model.Channel

private fun findAlternatives(channel: Channel, library: List<Channel>): List<Channel> =
    AlternativeSources.movieAlternatives(channel, library)
