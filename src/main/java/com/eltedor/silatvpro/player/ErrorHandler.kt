/*
 * Sorts ExoPlayer playback errors into retriable network or live-window failures and format or
 * codec failures, and builds the Turkish text shown to the user. The two classifiers cover
 * disjoint code sets, and some codes, such as file-not-found or no-permission, fall in neither.
 * message picks a sentence per error code and always appends the trace from technicalReason, which
 * walks the exception's cause chain. Every function is stateless, so they can be called in any
 * order.
 */
package com.eltedor.silatvpro.player

import androidx.media3.common.PlaybackException

/**
 * Maps ExoPlayer error codes to user-friendly messages and decides retry-ability.
 */
object ErrorHandler {

    /**
     * Only these five codes return true; anything else, including format errors, is treated as not
     * worth retrying automatically.
     */
    fun isRetriable(error: PlaybackException): Boolean = when (error.errorCode) {
        // Canlıda geri kalıp "pencere dışına" düşmek yeniden bağlanmayla toparlanır; yeniden denenmeli.
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> true
        else -> false
    }

    /**
     * Format/codec hataları: akış desteklenmeyen bir biçimde ya da cihazın kod çözücüsü onu
     * açamıyor. Aynı URL otomatik retry ile düzelmez.
     */
    fun isFormatError(error: PlaybackException): Boolean = when (error.errorCode) {
        // None of these codes appears in isRetriable, so an error never counts as both retriable
        // and a format error.
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED -> true
        else -> false
    }

    fun message(error: PlaybackException): String {
        val userMessage = when (error.errorCode) {
            // Codes not listed here, such as IO_UNSPECIFIED even though it is retriable, get the
            // generic else text.
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW ->
                "Canlı yayın penceresinin gerisinde kalındı (yeniden bağlanılıyor)."
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                "Bu içeriğin codec'i bu cihazda desteklenmiyor (ör. bazı ses/görüntü codec'leri)."
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                "Sunucuya bağlanılamadı (ağ bağlantısı başarısız)."
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Sunucu zaman aşımına uğradı (yanıt vermiyor)."
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
                "Yayın biçimi ayrıştırılamadı (bozuk ya da desteklenmeyen format)."
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                "Sunucu hatası döndü (yayın erişilemez ya da bağlantının süresi dolmuş)."
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                "Yayın bulunamadı (404 — bağlantı geçersiz ya da kaldırılmış)."
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION ->
                "Bu yayına erişim izni yok (oturum/parola gerekebilir)."
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED ->
                "Güvensiz (http) bağlantıya izin verilmedi."
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED ->
                "Kod çözücü başlatılamadı (cihaz bu formatı açamıyor)."
            else -> "Yayın oynatılamadı."
        }
        val detail = technicalReason(error)
        // The blank line separates the readable sentence from the technical trace, so the trace is
        // present in every message.
        return "$userMessage\n\nTeknik neden: $detail"
    }

    /**
     * Hata ekranında gösterilen teknik imza: exo kod adı + cause zinciri sınıfları (varsa
     * mesajlarıyla, en fazla 5 halka).
     */
    fun technicalReason(error: PlaybackException): String {
        val parts = mutableListOf<String>()
        parts += "kod=${error.errorCode} ${error.errorCodeName}"
        var cause: Throwable? = error.cause
        var depth = 0
        // The depth cap limits the trace to five causes even when the chain is very long or loops
        // back on itself.
        while (cause != null && depth < 5) {
            // Blank messages are dropped and long ones are cut to their first 160 characters, so a
            // 300-character message shows only 160.
            val msg = cause.message?.takeIf { it.isNotBlank() }?.take(160)
            parts += cause.javaClass.simpleName + (msg?.let { ": $it" } ?: "")
            cause = cause.cause
            depth++
        }
        // An example result is "kod=N ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ←
        // SocketTimeoutException: timeout".
        return parts.joinToString(" ← ")
    }
}
