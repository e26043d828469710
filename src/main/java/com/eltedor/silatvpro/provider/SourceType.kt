package com.eltedor.silatvpro.provider

// Source types with their Turkish and English display names.

enum class SourceType(val tr: String, val en: String) {
    /** Website source, opened in the in-app browser. */
    WEB_PAGE("Web sitesi (uygulama içi tarayıcı)", "Web site (in-app browser)"),
    /** Film/series metadata search result. */
    METADATA_SEARCH("Film/dizi metadata araması", "Film/series metadata search"),
    /** Licensed catalog search result. */
    LICENSED_SEARCH("İzinli katalog araması", "Licensed catalog search"),
    /** Directly playable stream. */
    DIRECT_STREAM("Doğrudan oynatılabilir akış", "Direct playable stream"),
    /** M3U playlist entry. */
    M3U_PLAYLIST("M3U oynatma listesi", "M3U playlist"),
}
