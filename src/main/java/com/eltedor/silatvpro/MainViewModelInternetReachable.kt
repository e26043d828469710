package com.eltedor.silatvpro

/** Genel internet bağlantısı kontrolü — Google 204 endpoint. */
private suspend fun MainViewModel.internetReachable(): Boolean =
    urlReachable("https://clients3.google.com/generate_204")
