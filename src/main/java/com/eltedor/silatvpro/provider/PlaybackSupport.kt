package com.eltedor.silatvpro.provider

/**
 * Bir kaydın oynatma (izleme) yetenek durumu; [tr] ve [en] kullanıcıya
 * gösterilen açıklamalardır.
 */
enum class PlaybackSupport(val tr: String, val en: String) {
    /**
     * Each constant carries both a Turkish and an English label, so a new value needs both texts.
     */
    NONE("Oynatma yok", "No playback"),
    IN_APP_BROWSER_ONLY(
        "Yalnızca uygulama içi tarayıcıda açılır",
        "Opens in the in-app browser only",
    ),
    PLAYER_AFTER_VALIDATION(
        "Doğrulanan akış SilaTV oynatıcısında",
        "Validated stream plays in the SilaTV player",
    ),
    VIA_PLAYLIST_SCREEN(
        "Oynatma listesi ekranından eklenir",
        "Added from the playlist screen",
    ),
}
