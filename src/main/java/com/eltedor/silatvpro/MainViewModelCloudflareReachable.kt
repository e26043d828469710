package com.eltedor.silatvpro

/** SilaTV Cloudflare proxy erişilebilir mi. */
private suspend fun MainViewModel.cloudflareReachable(): Boolean =
    urlReachable("https://proxy.example/health")
