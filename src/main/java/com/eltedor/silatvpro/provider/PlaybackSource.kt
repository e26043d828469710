package com.eltedor.silatvpro.provider

/**
 * Provider'ın oynatılabilir bir akış seçimi için verdiği cevap:
 * doğrudan bir medya akışı ([MediaStream]) ya da açılacak bir sayfa ([WebPage]).
 */
sealed class PlaybackSource {

    /**
     * sourcePageUrl keeps the page the stream was taken from, next to the stream URL itself.
     */
    data class MediaStream(
        val url: String,
        val kind: StreamKind,
        val mimeType: String,
        val sourcePageUrl: String,
        val verified: Boolean,
    ) : PlaybackSource()

    data class WebPage(val pageUrl: String) : PlaybackSource()
}
