/*
 * Probes the playlist URL currently held in the view model's input.
 */
package com.eltedor.silatvpro

private class PlaylistReachability(
    private val viewModel: MainViewModel
) {
    suspend fun execute(): Boolean = viewModel.urlReachable(viewModel.m3uUrlInput)
}
