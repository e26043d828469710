package com.eltedor.silatvpro.ui.dialog

import android.graphics.Bitmap
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.provider.AdBlockEngine
import com.eltedor.silatvpro.provider.AdPageTally
import com.eltedor.silatvpro.provider.BrowserPolicy
import com.eltedor.silatvpro.provider.PopupGuard

/**
 * Yeni pencere isteklerini karara bağlayan alt pencere istemcisi:
 *  • reklam engelleyicinin engellediği adres → engelle, alt pencereyi kapat;
 *  • adres henüz belli değilse → karar sonraki yüklemeye bırakılır;
 *  • açılabilir adres:
 *      - bekleyen bir onay varken gelen yeni istek engellenir;
 *      - aynı site → ASIL pencerede açılır (parent.loadUrl);
 *      - başka site → "yeni pencerede açılsın mı?" onayı istenir;
 *  • politikanın engellediği adres → not gösterilir, alt pencere kapatılır.
 *  • SSL → CANCEL + not, alt pencere kapatılır.
 */
internal class PopupChildClient(
    private val adBlock: AdBlockEngine,
    private val parent: WebView,
    private val currentUrlState: MutableState<String>,
    private val adDiag: AdPageTally,
    private val tr: Boolean,
    private val noticeState: MutableState<String?>,
    private val adBlockedCountState: MutableIntState,
    private val pendingPopupState: MutableState<PopupGuard.Decision.AskUser?>,
    private val child: WebView,
    private val popupChildren: MutableList<WebView>,
) : WebViewClient() {

    /** Bu alt pencere için karar verildi mi; sonraki çağrılar yeniden karar vermesin. */
    private var handled = false

    /** Verilen popup adresini karara bağlar; true = yükleme burada sonlandırıldı. */
    private fun route(url: String?): Boolean {
        // Both shouldOverrideUrlLoading and onPageStarted route the same child, so after the first
        // decision every later call just reports the load as ended.
        if (handled) return true
        // Reklam ağı hedefi yeni pencerede de engellenir.
        if (url != null && adBlock.shouldBlockNavigation(url, currentUrlState.value)) {
            // Set before disposal so callbacks arriving before the posted destroy runs are
            // ignored.
            handled = true
            diagEvent(adDiag, "popup-engellendi", url)
            noticeState.value =
                if (tr) "Reklam penceresi engellendi." else "An ad pop-up was blocked."
            // Copies the engine's per-page counter instead of incrementing, so the shown number
            // always matches the engine.
            adBlockedCountState.intValue = adBlock.blockedOnThisPage
            disposeChild()
            return true
        }
        // Wait returns false without setting handled, so the child keeps loading and the next call
        // decides again.
        when (val popup = BrowserPolicy.decidePopupUrl(url)) {
            is BrowserPolicy.Popup.Wait -> return false   // adres henüz belli değil; sonraki yüklemeyi bekle
            is BrowserPolicy.Popup.Blocked -> {
                handled = true
                diagEvent(adDiag, "popup-politika", url)
                noticeState.value = popup.reason
                disposeChild()
                return true
            }
            is BrowserPolicy.Popup.Open -> {
                // Set even when the request is refused, so this child is never decided twice.
                handled = true
                // Bekleyen bir onay varken açılan yeni pencere engellenir.
                if (!PopupGuard.allowNewRequest(pendingPopupState.value != null)) {
                    noticeState.value =
                        if (tr) "Onay beklerken gelen yeni pencere isteği engellendi."
                        else "A new window request was blocked while a confirmation is open."
                } else when (val decision = PopupGuard.decide(popup.url, currentUrlState.value)) {
                    is PopupGuard.Decision.Open -> {
                        // Aynı site → asıl pencerede aç.
                        diagEvent(adDiag, "popup-ayni-site", decision.url)
                        // Same-site targets reuse the main window, and the child is still disposed
                        // below.
                        parent.loadUrl(decision.url)
                    }
                    is PopupGuard.Decision.AskUser -> {
                        // Başka site → kullanıcıya sor.
                        diagEvent(adDiag, "popup-soruldu", decision.url)
                        Log.i(
                            "SilaPlay",
                            "başka siteye açılır pencere onaya bırakıldı: ${BrowserPolicy.hostOf(currentUrlState.value) ?: "?"} → ${decision.host} (${decision.reason})"
                        )
                        // While this is non-null, allowNewRequest receives true and later popups
                        // are refused.
                        pendingPopupState.value = decision
                    }
                }
                disposeChild()
                return true
            }
        }
    }

    /**
     * Alt pencereyi bir sonraki döngüde durdurup yok eder ve açık alt pencereler
     * listesinden çıkarır.
     */
    private fun disposeChild() {
        // Posted rather than run inline, so the WebView is not destroyed while one of its own
        // client callbacks is still running.
        child.post {
            // An exception here is ignored so the list removal still happens.
            try { child.stopLoading(); child.destroy() } catch (_: Exception) {}
            popupChildren.remove(child)
        }
    }

    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
        return route(request.url.toString())
    }

    override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
        // The result is ignored because onPageStarted cannot cancel the load; a refused address is
        // stopped only by disposing the child.
        route(url)
    }

    override fun onReceivedSslError(v: WebView, handler: SslErrorHandler, error: SslError) {
        // The certificate error is always cancelled, never proceeded, and the child is closed
        // whether or not a decision was already made.
        handler.cancel()
        noticeState.value = BrowserPolicy.describeSslError(error.primaryError).forLang(tr)
        disposeChild()
    }
}
