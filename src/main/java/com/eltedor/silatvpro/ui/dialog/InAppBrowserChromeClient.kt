/*
 * Reports WebView chrome events into shared Compose state. Load progress clears the loading flag
 * and may mark the page ready, and non-blank titles replace the shown title. Custom-view requests
 * store the fullscreen view and its callback for the UI. Permission requests are always denied; a
 * protected-media request is only recorded as a DRM note. New windows must pass a user-gesture
 * check and a rate limiter before a child WebView is created. That child is added to the shared
 * popupChildren list and handed back through the transport message.
 */
package com.eltedor.silatvpro.ui.dialog

import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.provider.AdBlockEngine
import com.eltedor.silatvpro.provider.AdPageTally
import com.eltedor.silatvpro.provider.BrowserBarPolicy
import com.eltedor.silatvpro.provider.BrowserPolicy
import com.eltedor.silatvpro.provider.PagePlayback
import com.eltedor.silatvpro.provider.PopupGuard
import com.eltedor.silatvpro.provider.PopupLimiter

/** WebChromeClient — yükleme çubuğu, özel görünüm (tam ekran), pencere/DRM. */
internal class InAppBrowserChromeClient(
    private val loadingState: MutableState<Boolean>,
    private val pageReadyState: MutableState<Boolean>,
    private val pageTitleState: MutableState<String>,
    private val webView: WebView,
    private val turkish: Boolean,
    private val drmRequestedState: MutableState<Boolean>,
    private val currentUrlState: MutableState<String>,
    private val playbackNoteState: MutableState<String?>,
    private val popupLimiter: PopupLimiter,
    private val popupChildren: MutableList<WebView>,
    private val adDiag: AdPageTally,
    private val noticeState: MutableState<String?>,
    private val adBlock: AdBlockEngine,
    private val adBlockedCountState: MutableIntState,
    private val pendingPopupState: MutableState<PopupGuard.Decision.AskUser?>,
    private val customViewState: MutableState<View?>,
    private val webPlayerActiveState: MutableState<Boolean>,
    private val customCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val exitFullscreen: () -> Unit,
) : WebChromeClient() {
    override fun onProgressChanged(
        view: WebView?,
        newProgress: Int,
    ) {
        // Progress reaches 100 at the end of a load. The loading flag is only cleared here and
        // never set.
        if (newProgress >= 100) loadingState.value = false
        // The ready flag is set once the policy accepts this progress value, and it is never reset
        // to false here.
        if (BrowserBarPolicy.isPageReady(false, newProgress, 0L)) pageReadyState.value = true
    }

    override fun onReceivedTitle(
        view: WebView?,
        newTitle: String?,
    ) {
        // Null or blank titles keep the previous value, so a page without a title keeps showing
        // the last title seen.
        if (!newTitle.isNullOrBlank()) pageTitleState.value = newTitle
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val res = request.resources
        if (res != null && res.contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
            // The state writes are posted through the WebView so that they run on its UI thread.
            webView.post {
                drmRequestedState.value = true
                playbackNoteState.value = PagePlayback.drmNotice(currentUrlState.value, turkish)
            }
        }
        // İzin her durumda reddedilir; DRM isteği yalnızca not olarak gösterilir.
        try {
            // Any exception from deny is swallowed, so the callback still returns normally.
            request.deny()
        } catch (_: Exception) {
        }
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // Kullanıcı hareketi olmadan istenen pencere reddedilir.
        if (!BrowserPolicy.allowPopupCreation(isUserGesture)) {
            diagEvent(adDiag, "popup-hareketsiz", null)
            noticeState.value =
                localize(
                    turkish,
                    "Kullanıcı hareketi olmadan açılmak istenen pencere engellendi.",
                    "A window requested without user interaction was blocked.",
                )
            // Returning false tells WebView that no window was created for this request.
            return false
        }
        // Kısa sürede çok fazla pencere isteği sınırlanır.
        if (!popupLimiter.tryAcquire(System.currentTimeMillis())) {
            diagEvent(adDiag, "popup-sinir", null)
            noticeState.value =
                localize(
                    turkish,
                    "Çok sayıda açılır pencere isteği engellendi.",
                    "Too many pop-up requests were blocked.",
                )
            // tryAcquire gets the wall-clock time in milliseconds. A false result means the
            // limiter refused this window.
            return false
        }
        // If the message carries no WebViewTransport, no popup is built and the request is
        // refused.
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        val popup = WebView(view.context)
        configureSecurely(popup, allowThirdPartyCookies = false)
        // The popup is listed before its client is set. WebViewDisposable later stops and destroys
        // every entry in this list.
        popupChildren.add(popup)
        popup.webViewClient = PopupChildClient(adBlock, view, currentUrlState, adDiag, turkish, noticeState, adBlockedCountState, pendingPopupState, popup, popupChildren)
        transport.webView = popup
        // sendToTarget hands the popup to the opener; without it the new window would never
        // receive its content.
        resultMsg.sendToTarget()
        return true
    }

    override fun onShowCustomView(
        view: View,
        callback: WebChromeClient.CustomViewCallback,
    ) {
        // Zaten bir tam ekran görünümü varsa yenisi hemen kapatılır.
        if (customViewState.value != null) {
            try {
                // Hiding the incoming view at once keeps a single fullscreen view. Its callback is
                // dropped rather than stored.
                callback.onCustomViewHidden()
            } catch (_: Exception) {
            }
            return
        }
        // keepScreenOn stops the screen from sleeping while the site is fullscreen.
        view.keepScreenOn = true
        Log.i("SilaPlay", "site tam ekrana geçti (onShowCustomView) webPlayer=${webPlayerActiveState.value}")
        customViewState.value = view
        customCallbackState.value = callback
    }

    override fun onHideCustomView() {
        // The null check means a hide request with no stored view does not call exitFullscreen.
        if (customViewState.value != null) exitFullscreen()
    }
}
