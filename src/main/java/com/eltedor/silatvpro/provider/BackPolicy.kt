package com.eltedor.silatvpro.provider

/**
 * Geri tusu politikalari — saf kural.
 */
object BackPolicy {

    /** Kok ekranda uygulanacak geri eylemi. */
    enum class RootAction { CLEAR_SECTION_SEARCH, GO_HOME, ARM_EXIT_HINT, EXIT }

    /** Kok ekran geri tusu: once bolum-ici arama temizlenir; menude degilsen menuye
     *  donulur; menudeyken ilk basis cikis ipucunu kurar, kurulu iken basis cikar. */
    fun rootAction(
        menuIsHome: Boolean,
        sectionSearchActive: Boolean,
        exitArmed: Boolean,
    ): RootAction {
        // Order decides the result. With search active and exit armed, back clears the search
        // first. Outside the menu, an armed exit still goes home.
        return when {
            sectionSearchActive -> RootAction.CLEAR_SECTION_SEARCH
            !menuIsHome -> RootAction.GO_HOME
            exitArmed -> RootAction.EXIT
            else -> RootAction.ARM_EXIT_HINT
        }
    }

    /** Ikinci geri basisinin cikis sayilacagi sure (ms). */
    const val EXIT_WINDOW_MS = 2_000L

    /** Cikis penceresi acik mi: isaret kurulmus, saat geri gitmemis ve sure dolmamis. */
    fun exitWindowOpen(armedAtMs: Long?, nowMs: Long): Boolean =
        armedAtMs != null && nowMs >= armedAtMs && nowMs - armedAtMs <= EXIT_WINDOW_MS

    /** Tarayicida geri tusu eylemi. */
    enum class BrowserAction { EXIT_FULLSCREEN, EXIT_WEB_PLAYER, WEBVIEW_BACK, CLOSE }

    /** Tarayici kabugunda geri tusu sirasi: tam ekran video → web oynatici →
     *  WebView gecmisi → kapat. */
    fun browserAction(
        fullscreenVideoOpen: Boolean,
        webPlayerActive: Boolean,
        webViewCanGoBack: Boolean,
    ): BrowserAction = when {
        // Fullscreen is left first, so one press never skips straight to closing the player or the
        // page.
        fullscreenVideoOpen -> BrowserAction.EXIT_FULLSCREEN
        webPlayerActive -> BrowserAction.EXIT_WEB_PLAYER
        webViewCanGoBack -> BrowserAction.WEBVIEW_BACK
        else -> BrowserAction.CLOSE
    }

    /**
     * This overload treats the web player as inactive, so it goes from fullscreen straight to
     * WebView history, then close.
     */
    fun browserAction(
        fullscreenVideoOpen: Boolean,
        webViewCanGoBack: Boolean,
    ): BrowserAction = browserAction(fullscreenVideoOpen, false, webViewCanGoBack)

    /** Eklentiler ekrani: arama veya filtre doluyken geri filtreleri sifirlar;
     *  aksi halde geri olagan isleyise birakilir. */
    fun extensionsAction(
        searchTextNotBlank: Boolean,
        filterIsNotDefault: Boolean,
    ): ExtensionsAction =
        if (searchTextNotBlank || filterIsNotDefault) ExtensionsAction.RESET_FILTERS
        else ExtensionsAction.PASS_THROUGH

    /**
     * RESET_FILTERS consumes the press; PASS_THROUGH leaves it to normal back handling.
     */
    enum class ExtensionsAction { RESET_FILTERS, PASS_THROUGH }
}
