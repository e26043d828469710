package com.eltedor.silatvpro.provider

/**
 * Tarayici cubugu davranisi — saf kural.
 */
object BrowserBarPolicy {
    const val AUTO_HIDE_DELAY_MS = 3000L
    /**
     * Example: a commit visible for 8000 ms counts as ready even if progress stalls at 90.
     */
    const val COMMIT_VISIBLE_FALLBACK_MS = 8000L
    const val HINT_MS = 4000L

    /** Gizli cubugu acan tus: YUKARI veya menu benzeri tus. */
    fun revealsHiddenBar(barHidden: Boolean, key: KeyKind): Boolean =
        barHidden && (key == KeyKind.UP || key == KeyKind.MENU_LIKE)

    /** Web oynatici etkinken gizli cubugu yalniz menu benzeri tus acar. */
    fun revealsHiddenBar(barHidden: Boolean, webPlayerActive: Boolean, key: KeyKind): Boolean {
        // While the web player is active, UP never reveals the bar; only MENU_LIKE does.
        if (webPlayerActive) {
            return barHidden && key == KeyKind.MENU_LIKE
        }
        return revealsHiddenBar(barHidden, key)
    }

    fun menuKeyAction(barHidden: Boolean): MenuKeyAction =
        if (barHidden) MenuKeyAction.SHOW_AND_FOCUS else MenuKeyAction.FOCUS_ONLY

    /** Sayfa degisiminden sonra odak: cubuk gizliyse WebView, degilse yenile dugmesi. */
    fun focusTargetAfterChange(barHidden: Boolean): FocusTarget =
        if (barHidden) FocusTarget.WEBVIEW else FocusTarget.REFRESH_BUTTON

    /** Sayfa hazir: yukleme bitti, ilerleme %100 veya sayfa yeterince uzun suredir gorunur. */
    fun isPageReady(finished: Boolean, progress: Int, commitVisibleForMs: Long): Boolean =
        finished || progress >= 100 || commitVisibleForMs >= COMMIT_VISIBLE_FALLBACK_MS

    /**
     * An error always forces the bar visible, whatever the auto-hide state.
     */
    fun mustShowBar(hasError: Boolean): Boolean = hasError

    /**
     * All five conditions must hold. Once auto-hidden, no new hide is scheduled until
     * alreadyAutoHidden is false again.
     */
    fun shouldScheduleAutoHide(
        autoHideEnabled: Boolean,
        pageLoaded: Boolean,
        hasError: Boolean,
        alreadyAutoHidden: Boolean,
        barVisible: Boolean,
    ): Boolean = autoHideEnabled && pageLoaded && !hasError && !alreadyAutoHidden && barVisible

    enum class FocusTarget { REFRESH_BUTTON, WEBVIEW }

    enum class KeyKind { UP, MENU_LIKE, OTHER }

    enum class MenuKeyAction { SHOW_AND_FOCUS, FOCUS_ONLY }
}
