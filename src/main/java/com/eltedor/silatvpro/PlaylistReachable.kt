package com.eltedor.silatvpro

/**
 * Probes whatever address m3uUrlInput holds at call time.
 */
suspend fun MainViewModel.playlistReachable(): Boolean = urlReachable(m3uUrlInput)
