/*
 * Reports whether a fixed search test URL is reachable, using urlReachable.
 */
package com.eltedor.silatvpro

internal suspend fun MainViewModel.tmdbReachable(): Boolean = urlReachable("https://silatvpro.workers.example/search?query=test&series=false")
