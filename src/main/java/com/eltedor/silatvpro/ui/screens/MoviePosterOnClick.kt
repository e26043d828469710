/*
 * A click handler that passes its bound movie channel to onSelect.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

private class MoviePosterOnClick(private val onSelect: (Channel) -> Unit, private val movie: Channel) : () -> Unit {
    override fun invoke() { onSelect(movie) }
}
