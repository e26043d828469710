package com.eltedor.silatvpro

/** EPG URL'si erişilebilir mi. */
private suspend fun MainViewModel.epgReachable(): Boolean {
    // A disabled EPG or blank URL counts as unreachable without any request.
    if (!epgEnabled || epgUrlInput.isBlank()) return false
    return urlReachable(epgUrlInput)
}
