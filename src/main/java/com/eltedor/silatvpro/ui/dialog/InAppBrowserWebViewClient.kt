/*
 * A WebViewClient that runs an in-app browser. It screens every navigation and subresource request
 * through the ad-block engine and browser policies, and it mirrors the page lifecycle into Compose
 * state objects that the caller supplies. Navigation checks run in a fixed order: the engine's
 * ad-redirect check, then its script-redirect check, then BrowserPolicy classification, with each
 * blocking path setting a user notice. onPageStarted flushes the previous page's diagnostics and
 * resets the per-page counters, which shouldInterceptRequest then fills from WebView's background
 * thread. onPageCommitVisible and onPageFinished inject cosmetic, overlay and focus scripts, and
 * the error callbacks turn load, HTTP, TLS and render failures into errorText or notice.
 */
package com.eltedor.silatvpro.ui.dialog

import android.graphics.Bitmap
import android.net.http.SslError
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.eltedor.silatvpro.provider.AdBlockDomains
import com.eltedor.silatvpro.provider.AdBlockEngine
import com.eltedor.silatvpro.provider.AdDiagnostics
import com.eltedor.silatvpro.provider.AdOverlayGuard
import com.eltedor.silatvpro.provider.AdPageTally
import com.eltedor.silatvpro.provider.BrowserBarPolicy
import com.eltedor.silatvpro.provider.BrowserPolicy
import com.eltedor.silatvpro.provider.CosmeticGuard
import com.eltedor.silatvpro.provider.PagePlayback
import com.eltedor.silatvpro.provider.PopupGuard
import com.eltedor.silatvpro.provider.StreamKind
import com.eltedor.silatvpro.provider.TvFocusKeeper
import com.eltedor.silatvpro.provider.TvFocusStyle
import com.eltedor.silatvpro.provider.filter.FilterRequestPolicy
import com.eltedor.silatvpro.ui.theme.AppearanceController

import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicInteger

/** In-app browser navigation, request interception and page lifecycle. */
class InAppBrowserWebViewClient(
    private val adBlock: AdBlockEngine,
    currentUrlState: MutableState<String>,
    private val adDiag: AdPageTally,
    private val turkish: Boolean,
    noticeState: MutableState<String?>,
    adBlockedCountState: MutableIntState,
    pendingPopupState: MutableState<PopupGuard.Decision.AskUser?>,
    seenStreamKinds: MutableSet<StreamKind>,
    pageRequests: AtomicInteger,
    pageThirdParty: AtomicInteger,
    collapseQueue: CosmeticGuard.CollapseQueue,
    webPlayerActiveState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    errorTextState: MutableState<String?>,
    playbackNoteState: MutableState<String?>,
    handoffNoteState: MutableState<String?>,
    drmRequestedState: MutableState<Boolean>,
    commitVisibleState: MutableState<Boolean>,
    private val touchMode: Boolean,
    pageReadyState: MutableState<Boolean>,
    canGoBackState: MutableState<Boolean>,
    private val exitFullscreen: () -> Unit,
) : WebViewClient() {
    /**
     * Each var here delegates to a MutableState that the caller passed in, so every assignment in
     * this class is immediately visible to whatever UI reads that state.
     */
    var currentUrl by currentUrlState
    var notice by noticeState
    var adBlockedCount by adBlockedCountState
    var pendingPopup by pendingPopupState
    /**
     * These are the caller's own set, counters and queue rather than copies, so clears and
     * increments made here are shared with the owner.
     */
    val seenStreamKinds = seenStreamKinds
    val pageRequests = pageRequests
    val pageThirdParty = pageThirdParty
    val collapseQueue = collapseQueue
    var webPlayerActive by webPlayerActiveState
    var loading by loadingState
    var errorText by errorTextState
    var playbackNote by playbackNoteState
    var handoffNote by handoffNoteState
    var drmRequested by drmRequestedState
    var commitVisible by commitVisibleState
    var pageReady by pageReadyState
    var canGoBack by canGoBackState

    /**
     * Returning true cancels the navigation and returning false lets WebView load it. The two
     * engine checks run before classification, so an ad redirect is stopped before PopupGuard ever
     * sees it.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Reklam motoru bu gezinmeyi reklam yönlendirmesi sayarsa yükleme durdurulur.
        if (adBlock.shouldBlockNavigation(request.url.toString(), currentUrl)) {
            diagEvent(adDiag, "gezinme-engellendi", request.url.toString())
            notice =
                localize(
                    turkish,
                    "Reklam yönlendirmesi engellendi. Sorun olursa üstteki 🛡 düğmesiyle bu site için filtreyi kapatın.",
                    "An ad redirect was blocked. If something breaks, turn the filter off for this site with the 🛡 button.",
                )
            // The displayed count is copied from the engine's per-page tally rather than
            // incremented here, so it always matches the engine's figure.
            adBlockedCount = adBlock.blockedOnThisPage
            return true
        }

        // Kullanıcı dokunuşu olmadan başka siteye kendiliğinden yapılan yönlendirme engellenir.
        if (adBlock.shouldBlockScriptRedirect(
                request.url.toString(), currentUrl,
                request.hasGesture(), request.isRedirect, request.isForMainFrame,
            )
        ) {
            Log.i(
                "SilaPlay",
                "kendiliğinden yönlendirme engellendi: " +
                    (BrowserPolicy.hostOf(currentUrl) ?: "?") + " → " +
                    (BrowserPolicy.hostOf(request.url.toString()) ?: "?"),
            )
            diagEvent(adDiag, "yonlendirme-engellendi", request.url.toString())
            notice =
                localize(
                    turkish,
                    "Sayfanın tıklamasız başka siteye yönlendirmesi engellendi. Sorun olursa üstteki 🛡 düğmesiyle bu site için filtreyi kapatın.",
                    "An automatic redirect to another site was blocked. If something breaks, turn the filter off for this site with the 🛡 button.",
                )
            adBlockedCount = adBlock.blockedOnThisPage
            return true
        }

        // Every branch returns, so this when must cover each Navigation kind that classify can
        // produce.
        when (val nav = BrowserPolicy.classify(request.url.toString())) {
            is BrowserPolicy.Navigation.Internal -> {
                // Sayfanın kendi gezinmesi: PopupGuard onay gerektiğine karar vermezse WebView
                // hedefi normal yükler; gerekirse kullanıcıya sorulur.
                val decision =
                    PopupGuard.decideAutoNavigation(
                        request.url.toString(),
                        currentUrl,
                        hasGesture = request.hasGesture(),
                        isServerRedirect = request.isRedirect,
                        isMainFrame = request.isForMainFrame,
                    ) ?: return false

                // This point is reached only when PopupGuard returned a decision, meaning the
                // navigation needs confirmation.
                diagEvent(adDiag, "yonlendirme-soruldu", request.url.toString())
                // Bekleyen bir onay varken yeni onay açılıp açılmayacağına PopupGuard karar verir;
                // açılmazsa yönlendirme engellenir.
                if (PopupGuard.allowNewRequest(pendingPopup != null)) {
                    Log.i(
                        "SilaPlay",
                        "kendiliğinden yönlendirme onaya bırakıldı: " +
                            (BrowserPolicy.hostOf(currentUrl) ?: "?") + " → " + decision.host,
                    )
                    // The navigation is cancelled either way by the return below. The stored
                    // AskUser decision keeps the target so that a confirmation can be shown.
                    pendingPopup = decision
                } else {
                    notice =
                        localize(
                            turkish,
                            "Onay beklerken gelen yönlendirme engellendi.",
                            "A redirect was blocked while a confirmation is open.",
                        )
                }
                return true
            }
            is BrowserPolicy.Navigation.Blocked -> {
                // A Blocked result carries its own reason text, and it is shown as it stands
                // without going through localize.
                notice = nav.reason
                return true
            }
            is BrowserPolicy.Navigation.DirectMedia -> {
                // Only the host and the stream kind are logged, never the full media URL.
                Log.i(
                    "SilaPlay",
                    "doğrudan video gezintisi durduruldu: site=" +
                        (BrowserPolicy.hostOf(nav.url) ?: "?") + " tür=" + nav.kind,
                )
                // Doğrudan video bağlantısı açılmaz. Bilinen bir arşiv öğesi ya da sağlayıcı öğe
                // sayfası ise SilaTV'de açma düğmesi önerilir; değilse sitenin kendi oynatıcısı.
                notice =
                    if (nav.archiveItemId != null || PagePlayback.isProviderItemPage(currentUrl)) {
                        localize(
                            turkish,
                            "Doğrudan video bağlantısı. Oynatmak için üstteki ▶ SilaTV'de Aç düğmesini kullanın (izin doğrulanır).",
                            "Direct video link. Use the ▶ Open in SilaTV button above to play (usage permission is verified).",
                        )
                    } else {
                        localize(
                            turkish,
                            "Doğrudan video dosyası bağlantısı açılmadı ve SilaTV oynatıcısına aktarılmadı: kullanım izni doğrulanamıyor. Sitenin kendi oynatıcısını sayfa içinde kullanın.",
                            "A direct video file link was not opened or sent to the SilaTV player: usage permission cannot be verified. Use the site's own player on the page.",
                        )
                    }
                return true
            }
        }
    }

    override fun onPageStarted(
        view: WebView,
        url: String?,
        favicon: Bitmap?,
    ) {
        // Gezinme yalnız host düzeyinde günlüğe yazılır; tam URL basılmaz.
        Log.i(
            "SilaPlay",
            "sayfa yükleniyor: site=${BrowserPolicy.hostOf(url.orEmpty()) ?: "?"} " +
                "aynıAdres=${url == currentUrl} webPlayer=$webPlayerActive webViewId=${System.identityHashCode(view)}",
        )
        // Önceki sayfanın teşhis sayaçlarını yaz, sonra yeni sayfa için sıfırla.
        flushDiag(adDiag, adBlock, currentUrl)
        loading = true
        errorText = null
        playbackNote = null
        handoffNote = null
        // Video akış bilgisi sayfa başına — yeni adrese gidince eski ipucu silinsin.
        seenStreamKinds.clear()
        // The counters are reset with set(0) because shouldInterceptRequest increments them from
        // another thread.
        pageRequests.set(0)
        pageThirdParty.set(0)
        drmRequested = false
        // The engine counter and the displayed count are zeroed together, so the copies made in
        // shouldOverrideUrlLoading start from zero on the new page.
        adBlock.resetPageCounter()
        adBlockedCount = 0
        // Clearing the queue keeps blocked URLs from the previous page from being collapsed on the
        // new one.
        collapseQueue.reset()
        // A null URL keeps the previous address instead of clearing it.
        if (url != null) {
            currentUrl = url
        }
    }

    /**
     * Returning null lets WebView fetch the resource normally, and returning a response replaces
     * the network load. WebView calls this on a background thread, not the UI thread.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Reklam engelleyicinin istek kararı: engellenen istek yerine motorun verdiği yanıt döner.
        val diagOn = AdDiagnostics.isEnabled()
        // The Accept and Origin headers are found by a case-insensitive key match because header
        // maps may use any casing. A missing method is treated as GET.
        val rv = adBlock.requestVerdict(
            requestUrl = request.url?.toString(),
            pageUrl = currentUrl,
            isMainFrame = request.isForMainFrame,
            accept = request.requestHeaders?.entries?.firstOrNull { it.key.equals("Accept", true) }?.value,
            method = request.method ?: "GET",
            origin = request.requestHeaders?.entries?.firstOrNull { it.key.equals("Origin", true) }?.value,
        )
        if (rv != null) {
            // Diagnostics are recorded only when enabled, which also skips the safeHost call when
            // they are off.
            if (diagOn) adDiag.request(AdDiagnostics.safeHost(request.url?.toString()), wasBlocked = true)
            // The Compose state is updated through view.post, which moves the write onto the UI
            // thread.
            view.post { adBlockedCount = adBlock.blockedOnThisPage }
            // Alt çerçevede engellenen kaynağın yerini daralt; 300 ms beklenerek istekler
            // tek taramada toplanır. Ana çerçeve isteğinde yapılmaz.
            val blockedUrl = request.url?.toString()
            // A delayed collapse pass is scheduled only when offer returns true; when it returns
            // false, nothing is posted for this request.
            if (!request.isForMainFrame && blockedUrl != null &&
                collapseQueue.offer(
                    blockedUrl,
                    FilterRequestPolicy.inferType(
                        blockedUrl, isMainFrame = false, accept = request.requestHeaders?.entries?.firstOrNull { it.key.equals("Accept", true) }?.value,
                    ),
                )
            ) {
                // The batch is taken when the delay fires, on the UI thread, and the pass uses
                // currentUrl as it is at that moment. An empty batch skips runCosmetic.
                view.postDelayed({
                    val batch = collapseQueue.takeBatch()
                    if (batch.isNotEmpty()) runCosmetic(view, adBlock, currentUrl, batch, "daralt")
                }, 300)
            }
            // The replacement response is built entirely from the verdict, taking its MIME type,
            // status, reason, headers and body bytes, with the encoding fixed to utf-8.
            return WebResourceResponse(
                rv.mime, "utf-8", rv.status, rv.reason, rv.headers, ByteArrayInputStream(rv.body),
            )
        }

        // Teşhis sayaçları: geçen istekler ve bunların üçüncü taraf olanları.
        pageRequests.incrementAndGet()
        // Only third-party requests that pass the filter are logged to diagnostics with
        // wasBlocked=false, while first-party requests only raise pageRequests.
        if (AdBlockDomains.isThirdParty(
                AdBlockDomains.hostOfUrl(request.url?.toString()),
                AdBlockDomains.hostOfUrl(currentUrl),
            )
        ) {
            pageThirdParty.incrementAndGet()
            if (diagOn) adDiag.request(AdDiagnostics.safeHost(request.url?.toString()), wasBlocked = false)
        }
        // İstek bir video akışına benziyorsa oynatma notu tazelenir; bilinen reklam
        // host'ları hesaba katılmaz.
        val streamKind =
            PagePlayback.kindOfRequest(
                request.url?.toString(),
                request.isForMainFrame,
                adBlock.isKnownAdHost(request.url?.toString(), currentUrl),
            )
        // add returns false for a kind already recorded, so the note is rebuilt only the first
        // time each stream kind appears on a page. For example, a second HLS request changes
        // nothing.
        if (streamKind != null && seenStreamKinds.add(streamKind)) {
            view.post {
                // The notice is built from a copy of the set taken under its lock, so it does not
                // iterate the live set while requests keep adding to it.
                playbackNote =
                    PagePlayback.notice(currentUrl, synchronized(seenStreamKinds) { seenStreamKinds.toSet() }, turkish)
            }
        }
        return null // diğer her şey normal yüklensin
    }

    // İlk içerik çizildiğinde, filtre bu sitede açıksa kozmetik kurallar ve reklam katmanı bekçisi uygulanır.
    override fun onPageCommitVisible(
        view: WebView,
        url: String?,
    ) {
        // commitVisible is set even when the filter is off for the site.
        commitVisible = true
        // When WebView passes a null url, the last known address is used for the site check and
        // the cosmetic pass.
        if (adBlock.isSiteEnabled(url ?: currentUrl)) {
            runCosmetic(view, adBlock, url ?: currentUrl, emptyList(), "acilis")
            // Any exception from script injection is swallowed, so a failed injection leaves the
            // page as it is.
            try {
                view.evaluateJavascript(AdOverlayGuard.INJECT_JS, null)
                // 31 sn sonra bekçinin sayaçları günlüğe yazılır.
                val denetimUrl = url
                view.postDelayed({
                    try {
                        // The script returns a summary string built from the overlay guard's
                        // window counters, or "yok" when the guard never ran, and the callback
                        // logs it.
                        view.evaluateJavascript(
                            "(function(){var s=window.__silatvKatman;return s?('gizlenen='+s.n+" +
                                "' denetim='+s.runs+' atlanan='+s.skip+' sure_ms='+Math.round(s.ms)+" +
                                "(s.off?' butce_doldu':'')):'yok';})();",
                        ) { sonuc ->
                            Log.i(
                                "SilaPlay",
                                "reklam katmani denetimi: site=${BrowserPolicy.hostOf(denetimUrl.orEmpty()) ?: "?"} $sonuc",
                            )
                        }
                    } catch (_: Exception) {
                    }
                }, 31_000)
            } catch (_: Exception) {
            }
        }
    }

    override fun onPageFinished(
        view: WebView,
        url: String?,
    ) {
        // A per-page summary is logged with counts and stream kinds, not full URLs. The set is
        // joined under its lock because the request thread may still be adding to it.
        Log.i(
            "SilaPlay",
            "sayfa bitti: site=${BrowserPolicy.hostOf(url.orEmpty()) ?: "?"} " +
                "istek=${pageRequests.get()} ucuncuTaraf=${pageThirdParty.get()} " +
                "engellenen=${adBlock.blockedOnThisPage} video=${synchronized(seenStreamKinds) { seenStreamKinds.joinToString(",") }} " +
                "filtre=${adBlock.isSiteEnabled(url)}",
        )
        loading = false
        // pageReady is set only here in this class and is never cleared by it.
        if (BrowserBarPolicy.isPageReady(true, 0, 0L)) pageReady = true
        // Back availability is read from WebView's own history after each load.
        canGoBack = view.canGoBack()
        if (url != null) currentUrl = url
        // Oynatma notu yoksa sayfa için genel bir ipucu gösterilir.
        if (playbackNote == null) {
            // onPageStarted cleared the note, so this hint applies only when no stream request was
            // seen during this page.
            playbackNote = PagePlayback.generalHint(currentUrl, turkish)
        }
        // D-pad odak halkası tema renginde çizilsin.
        try {
            // The focus ring color comes from the current theme each time a page finishes, so a
            // theme change applies from the next load on.
            view.evaluateJavascript(TvFocusStyle.injectJs(AppearanceController.focusBorderArgb()), null)
        } catch (_: Exception) {
        }
        // A second cosmetic pass runs at finish with no blocked-URL batch. Unlike the commit pass,
        // it is not wrapped in an isSiteEnabled check here.
        runCosmetic(view, adBlock, url ?: currentUrl, emptyList(), "bitis")

        // Dokunmatik mod dışında sayfa içi odak koruyucusu enjekte edilir.
        if (!touchMode) {
            try {
                view.evaluateJavascript(TvFocusKeeper.INJECT_JS, null)
            } catch (_: Exception) {
            }
        }
        // Odağı WebView'in kendisi tutsun: D-pad ok/Enter tuşları buraya düşsün.
        view.requestFocus()
    }

    /**
     * This refreshes back availability and the current address on history updates, but it does not
     * reset the per-page counters that onPageStarted resets.
     */
    override fun doUpdateVisitedHistory(
        view: WebView,
        url: String?,
        isReload: Boolean,
    ) {
        // Yeniden yüklemeler teşhis için uyarı olarak günlüğe yazılır.
        if (isReload) {
            Log.w("SilaPlay", "sayfa YENİDEN yüklendi (reload): site=${BrowserPolicy.hostOf(url.orEmpty()) ?: "?"} webPlayer=$webPlayerActive")
        }
        canGoBack = view.canGoBack()
        if (url != null) currentUrl = url
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        err: WebResourceError,
    ) {
        // Yalnız ana çerçeve hataları ekran yaksın; alt kaynak hataları sessiz.
        if (request.isForMainFrame) {
            // Loading stops and the error code is mapped to a message in the chosen language.
            loading = false
            errorText = BrowserPolicy.describeLoadError(err.errorCode).forLang(turkish)
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        // Sunucu hata kodu döndürdü ama ağ hatası değil, o yüzden onReceivedError bunu
        // yakalamaz; ana çerçevede kullanıcıya bildirilir.
        if (request.isForMainFrame && response.statusCode >= 400) {
            // An HTTP error sets notice rather than errorText, so the page's error body stays
            // visible. For example, 404 or 503 raises a notice, while a 302 response is ignored.
            notice = BrowserPolicy.describeHttpError(response.statusCode).forLang(turkish)
        }
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
    ) {
        // Araya girme (MITM) saldırılarına karşı sertifika hatası asla geçilmez; sayfa yüklenmez.
        handler.cancel()
        // After cancelling, the loading flag is cleared and the first SSL error code is mapped to
        // a localized message.
        loading = false
        errorText = BrowserPolicy.describeSslError(error.primaryError).forLang(turkish)
    }

    // Render süreci sonlandıysa WebView artık kullanılamaz; true dönülerek uygulamanın çökmesi
    // önlenir ve hata durumu gösterilir.
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        // Loading is cleared before leaving fullscreen, so the error is not hidden behind a stale
        // spinner.
        loading = false
        // Tam ekran video modunda olabiliriz — önce çıkar, sonra hatayı göster.
        exitFullscreen()
        errorText =
            localize(
                turkish,
                "Sayfa işlemi beklenmedik şekilde sonlandı. Kapatıp tekrar açın.",
                "The page process ended unexpectedly. Close and reopen.",
            )
        // Returning true tells WebView that the app has handled the lost renderer, so the process
        // is not terminated.
        return true
    }
}
