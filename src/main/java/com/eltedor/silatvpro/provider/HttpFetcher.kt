package com.eltedor.silatvpro.provider

/**
 * HTTP istemci sınırı: yalnızca istek/yanıt sınırı + güvenlik kapısı.
 */
interface HttpFetcher {
    /**
     * GET, maxRedirects sayısına kadar takip (her atlama UrlSafety'den geçer).
     * maxBytes aşılırsa yanıt kesilir (bellek koruması).
     * Host güvenli değilse veya aşım olursa [java.io.IOException].
     */
    fun get(url: String, headers: Map<String, String> = emptyMap(), maxBytes: Int = 1_048_576): HttpResponse
}
