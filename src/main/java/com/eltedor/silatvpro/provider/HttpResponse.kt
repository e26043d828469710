package com.eltedor.silatvpro.provider

class HttpResponse(
    val code: Int,
    val contentType: String?,
    val finalUrl: String,
    val body: ByteArray,
    /** maxBytes üst sınırı aşıldı; body kesildi. */
    val truncated: Boolean = false
) {
    /** Gövdenin UTF-8 metin görünümü. */
    val bodyText: String get() = body.toString(Charsets.UTF_8)
}
