package com.eltedor.silatvpro

/**
 * Probes the status worker with a fixed sample search query.
 */
suspend fun MainViewModel.tmdbReachable(): Boolean =
    urlReachable("https://status-worker.example/search?query=test&series=false")
