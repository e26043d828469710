/*
 * Hosts a full-screen WebView browser whose state lives in remembered holders, created once and
 * handed by reference to the WebView client, the chrome client and a window callback, which update
 * them outside normal Compose events. A top bar holds close, back, reload, a per-site ad-block
 * toggle, "open in SilaTV" and auto-hide buttons, plus status notes. The bar can be hidden, and an
 * error forces it back whenever BrowserBarPolicy requires that. "Open in SilaTV" builds a choice
 * panel from the current URL and the stream kinds seen so far. Choosing the web player starts an
 * on-screen cursor, and any other target goes to onPlay. Fullscreen video, the choice panel and
 * the popup confirmation are drawn above the page in that order.
 */
package com.eltedor.silatvpro.ui.dialog

import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.provider.AdPageTally
import com.eltedor.silatvpro.provider.BackPolicy
import com.eltedor.silatvpro.provider.BrowserBarPolicy
import com.eltedor.silatvpro.provider.BrowserPolicy
import com.eltedor.silatvpro.provider.CosmeticGuard
import com.eltedor.silatvpro.provider.PagePlayback
import com.eltedor.silatvpro.provider.PlayTarget
import com.eltedor.silatvpro.provider.PlaybackRouting
import com.eltedor.silatvpro.provider.PopupGuard
import com.eltedor.silatvpro.provider.PopupLimiter
import com.eltedor.silatvpro.provider.StreamKind
import com.eltedor.silatvpro.provider.WebPlayerCursor
import com.eltedor.silatvpro.provider.platform.AdBlockHolder
import com.eltedor.silatvpro.provider.platform.BrowserUiPrefs
import com.eltedor.silatvpro.ui.components.TvActionButton
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Uygulama içi tarayıcı: reklam engelli WebView, açılır pencere bekçisi, kozmetik kurallar,
 * tam ekran video, Web Player imleci ve "▶ SilaTV'de Aç" aktarımı.
 *
 * [onPlay] bir sağlayıcı kaydını seçilen hedefe aktarır; sonucu [report] ile sayfaya yazar.
 * [touchMode] dokunmatik arayüzde D-pad'e özgü sayfa betiklerini kapatır.
 */
@Composable
fun InAppBrowserScreen(
    lang: Lang,
    title: String,
    pageUrl: String,
    onClose: () -> Unit,
    onPlay: (providerId: String, itemId: String, pageTitle: String, target: PlayTarget, report: (String?) -> Unit) -> Unit,
    touchMode: Boolean = false,
) {
    val context = LocalContext.current
    val turkish = lang == Lang.TR
    val density = LocalDensity.current.density
    // Because of remember, the holder is fetched once and the same instance serves the bar's site
    // toggle, both WebView clients and the disposal effect.
    val adBlock = remember { AdBlockHolder.get(context) }
    val adDiag = remember { AdPageTally() }

    val currentUrl = remember { mutableStateOf(pageUrl) }
    val pageTitle = remember { mutableStateOf(title) }
    val notice = remember { mutableStateOf<String?>(null) }
    val adBlockedCount = remember { mutableIntStateOf(0) }
    val pendingPopup = remember { mutableStateOf<PopupGuard.Decision.AskUser?>(null) }
    // Handed to the WebView client. Iterating a synchronized set requires holding its lock, so
    // openInApp copies it inside synchronized(seenStreamKinds) and reads only the copy.
    val seenStreamKinds = remember { Collections.synchronizedSet(LinkedHashSet<StreamKind>()) }
    // Plain atomics rather than Compose state: the client can update them without causing
    // recomposition.
    val pageRequests = remember { AtomicInteger(0) }
    val pageThirdParty = remember { AtomicInteger(0) }
    val collapseQueue = remember { CosmeticGuard.CollapseQueue() }
    val webPlayerActive = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val playbackNote = remember { mutableStateOf<String?>(null) }
    val handoffNote = remember { mutableStateOf<String?>(null) }
    val drmRequested = remember { mutableStateOf(false) }
    val commitVisible = remember { mutableStateOf(false) }
    val pageReady = remember { mutableStateOf(false) }
    val canGoBack = remember { mutableStateOf(false) }
    val customView = remember { mutableStateOf<View?>(null) }
    val customCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    // A plain list, not state, so adding popup WebViews does not recompose. The chrome client and
    // the disposal effect share it.
    val popupChildren = remember { mutableListOf<WebView>() }
    val popupLimiter = remember { PopupLimiter() }
    val barHidden = remember { mutableStateOf(false) }
    val autoHide = remember { mutableStateOf(BrowserUiPrefs.autoHide(context)) }
    val autoHidden = remember { mutableStateOf(false) }
    val choice = remember { mutableStateOf<ChoicePanel?>(null) }
    val cursorX = remember { mutableFloatStateOf(0f) }
    val cursorY = remember { mutableFloatStateOf(0f) }
    // A one-element array gives the window callback a writable slot that Compose does not observe.
    val cursorDownTime = remember { LongArray(1) }
    // Shared with the window callback in the same way. It starts at -1.
    val swallowUpFor = remember { Ref.IntRef().apply { element = -1 } }
    // 🛡 düğmesinden sonra site durumunun yeniden okunması için sayaç
    val siteTick = remember { mutableIntStateOf(0) }

    // Reads the callback before clearing both holders, so it can still be notified afterwards. The
    // holders are cleared even if onCustomViewHidden throws. remember keeps one lambda instance,
    // which is passed to both clients, the disposal effect and the BackHandler.
    val exitFullscreen: () -> Unit = remember {
        {
            val cb = customCallback.value
            customView.value?.keepScreenOn = false
            customView.value = null
            customCallback.value = null
            try { cb?.onCustomViewHidden() } catch (_: Exception) {}
        }
    }

    // Tarayıcı kapanınca: tanı verisi yazılır, tam ekran bırakılır, WebView'ler yok edilir.
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs only when the screen leaves composition.
        WebViewDisposable(exitFullscreen, popupChildren, webViewState, currentUrl, adDiag, adBlock)
    }
    // Çubuk gizliyken YUKARI/MENÜ tuşu ve Web Player imleci pencere düzeyinde yakalanır.
    val window = remember(context) { context.findActivity()?.window }
    // Wraps the current window callback and hands the original to the disposable, which receives
    // it even when null. With no activity window or no callback, nothing is installed. The effect
    // is keyed on window, so the wrapper is replaced only when the window changes.
    DisposableEffect(window) {
        val original = window?.callback
        if (window != null && original != null) {
            window.callback = BrowserWindowCallback(
                original, swallowUpFor, { barHidden.value = false }, barHidden, webPlayerActive, choice,
                errorText, density, cursorDownTime, customView, webViewState, cursorX, cursorY,
            )
        }
        WindowCallbackDisposable(window, original)
    }
    // Uygulama arka plana geçince sayfa da duraklatılır.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Forwards the host lifecycle's pause and resume to whichever WebView is current at that
    // moment. Before the factory runs, the events do nothing.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> webViewState.value?.onPause()
                Lifecycle.Event.ON_RESUME -> webViewState.value?.onResume()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // İlk içerik göründükten sonra yükleme takılsa da sayfa hazır sayılır.
    LaunchedEffect(commitVisible.value) {
        if (!commitVisible.value) return@LaunchedEffect
        // After the fallback wait, BrowserBarPolicy decides whether that elapsed time alone makes
        // the page ready; false and 0 are passed for its other inputs. If commitVisible turns
        // false first, the effect restarts and returns early.
        delay(BrowserBarPolicy.COMMIT_VISIBLE_FALLBACK_MS)
        if (BrowserBarPolicy.isPageReady(false, 0, BrowserBarPolicy.COMMIT_VISIBLE_FALLBACK_MS)) pageReady.value = true
    }
    // Each new URL resets autoHidden, so shouldScheduleAutoHide judges the new page afresh instead
    // of seeing the previous page's auto-hide.
    LaunchedEffect(currentUrl.value) { autoHidden.value = false }
    // Otomatik gizleme açıksa sayfa hazır olduktan sonra çubuk gizlenir.
    LaunchedEffect(autoHide.value, pageReady.value, errorText.value, barHidden.value, autoHidden.value) {
        // Keyed on all five inputs, so any change during the delay cancels it and re-checks. For
        // example, an error that appears mid-wait restarts the effect with hasError true.
        if (BrowserBarPolicy.shouldScheduleAutoHide(
                autoHide.value, pageReady.value, errorText.value != null, autoHidden.value, !barHidden.value,
            )
        ) {
            delay(BrowserBarPolicy.AUTO_HIDE_DELAY_MS)
            barHidden.value = true
            autoHidden.value = true
            // Hiding the bar removes its buttons, which may have held focus, so focus is moved to
            // the page.
            webViewState.value?.requestFocus()
        }
    }
    // Web Player açıkken videonun durumu göstergeye yazılır.
    LaunchedEffect(webPlayerActive.value) {
        while (webPlayerActive.value) {
            // The loop polls every two seconds and ends on the first check after webPlayerActive
            // turns false.
            webViewState.value?.evaluateJavascript(VIDEO_STATE_JS) { result ->
                if (webPlayerActive.value) {
                    playbackNote.value = WebPlayerCursor.indicator(WebPlayerCursor.parseVideoState(result), turkish)
                }
            }
            delay(2_000)
        }
    }

    // Takes one snapshot of the seen kinds and uses it for both the action and the diagnosis. A
    // PlayProviderItem action gets a fixed question, while Explain shows its own message. Opening
    // the panel hands back-key handling to the panel first.
    fun openInApp() {
        val seen = synchronized(seenStreamKinds) { seenStreamKinds.toSet() }
        val action = PagePlayback.openAction(currentUrl.value, seen, turkish, drmRequested.value)
        val diagnosis = PlaybackRouting.diagnose(currentUrl.value, seen, drmRequested.value, turkish)
        Log.i("SilaPlay", diagnosis.logLine)
        choice.value = ChoicePanel(
            action = action,
            message = when (action) {
                is PagePlayback.OpenAction.PlayProviderItem ->
                    localize(turkish, "Bu kayıt nerede oynatılsın?", "Where should this item play?")
                is PagePlayback.OpenAction.Explain -> action.message
            },
            causes = diagnosis.causes,
            options = PlaybackRouting.options(action),
            unavailable = PlaybackRouting.unavailableReasons(action, turkish),
        )
    }

    // The panel closes before anything else, so it also closes when targetOf maps the choice to no
    // target.
    fun choose(panel: ChoicePanel, c: PlaybackRouting.Choice) {
        choice.value = null
        val target = PlaybackRouting.targetOf(c) ?: return
        if (target == PlayTarget.WEB_PLAYER) {
            // Sayfanın kendi oynatıcısı: imleç ortada başlar, çubuk gizlenir.
            val w = webViewState.value
            // Starts the cursor at the centre in WebView pixels. For example, a 1920×1080 view
            // gives (960, 540). With no WebView yet, both coordinates are 0.
            cursorX.floatValue = (w?.width ?: 0) / 2f
            cursorY.floatValue = (w?.height ?: 0) / 2f
            webPlayerActive.value = true
            barHidden.value = true
            w?.requestFocus()
            return
        }
        // Any other target needs a provider item. An Explain action returns here without handing
        // anything off.
        val item = panel.action as? PagePlayback.OpenAction.PlayProviderItem ?: return
        handoffNote.value = localize(turkish, "Oynatma hazırlanıyor…", "Preparing playback…")
        // The report callback replaces the "preparing" note; a null report clears it.
        onPlay(item.providerId, item.itemId, pageTitle.value, target) { handoffNote.value = it }
    }

    BackHandler {
        // An open choice panel takes the back key first. Only after it is closed does BackPolicy
        // choose between fullscreen, web player, history and closing.
        if (choice.value != null) {
            choice.value = null
            return@BackHandler
        }
        when (BackPolicy.browserAction(customView.value != null, webPlayerActive.value, canGoBack.value)) {
            BackPolicy.BrowserAction.EXIT_FULLSCREEN -> exitFullscreen()
            BackPolicy.BrowserAction.EXIT_WEB_PLAYER -> {
                // Leaving the web player shows the bar again and clears the note. The polling
                // effect restarts on the key change and ends its loop.
                webPlayerActive.value = false
                barHidden.value = false
                playbackNote.value = null
            }
            BackPolicy.BrowserAction.WEBVIEW_BACK -> webViewState.value?.goBack()
            BackPolicy.BrowserAction.CLOSE -> onClose()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize()) {
            // While hidden, the bar is still drawn whenever mustShowBar says so for the current
            // error state.
            if (!barHidden.value || BrowserBarPolicy.mustShowBar(errorText.value != null)) {
                // isSiteEnabled is not Compose state, so siteTick is bumped by the shield button
                // to force a new read.
                val siteOn = remember(currentUrl.value, siteTick.intValue) { adBlock.isSiteEnabled(currentUrl.value) }
                Column(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TvActionButton(text = "✕", onClick = onClose)
                        TvActionButton(
                            text = "◀",
                            onClick = { webViewState.value?.takeIf { it.canGoBack() }?.goBack() },
                        )
                        TvActionButton(text = "⟳", onClick = { errorText.value = null; webViewState.value?.reload() })
                        // Shows the blocked count while blocking is on for this site and
                        // "off"/"kapalı" otherwise. Pressing it flips the site setting and reloads
                        // the page, so the setting applies to the page's next load.
                        TvActionButton(
                            text = "🛡 " + (if (siteOn) adBlockedCount.intValue.toString() else localize(turkish, "kapalı", "off")),
                            onClick = {
                                adBlock.setSiteEnabled(currentUrl.value, !siteOn)
                                siteTick.intValue++
                                webViewState.value?.reload()
                            },
                        )
                        TvActionButton(
                            text = localize(turkish, "▶ SilaTV'de Aç", "▶ Open in SilaTV"),
                            onClick = { openInApp() },
                            primary = true,
                        )
                        // The new value is saved to BrowserUiPrefs at once; the effect at 418 then
                        // re-evaluates because autoHide is one of its keys.
                        TvActionButton(
                            text = "⤒ " + localize(turkish, "Otomatik gizle: ", "Auto-hide: ") +
                                if (autoHide.value) localize(turkish, "açık", "on") else localize(turkish, "kapalı", "off"),
                            onClick = {
                                autoHide.value = !autoHide.value
                                BrowserUiPrefs.setAutoHide(context, autoHide.value)
                            },
                        )
                        // For example, "⏳ News · example.org" while loading. Without a host, the
                        // text ends with " · ".
                        Text(
                            (if (loading.value) "⏳ " else "") + pageTitle.value + " · " + (BrowserPolicy.hostOf(currentUrl.value) ?: ""),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Up to three notes in a fixed order; null ones are skipped.
                    listOfNotNull(notice.value, playbackNote.value, handoffNote.value).forEach {
                        Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // Settings are applied with third-party cookies allowed, before the
                            // clients are attached and the first load starts.
                            configureSecurely(this, allowThirdPartyCookies = true)
                            webViewClient = InAppBrowserWebViewClient(
                                adBlock, currentUrl, adDiag, turkish, notice, adBlockedCount, pendingPopup,
                                seenStreamKinds, pageRequests, pageThirdParty, collapseQueue, webPlayerActive,
                                loading, errorText, playbackNote, handoffNote, drmRequested, commitVisible,
                                touchMode, pageReady, canGoBack, exitFullscreen,
                            )
                            webChromeClient = InAppBrowserChromeClient(
                                loading, pageReady, pageTitle, this, turkish, drmRequested, currentUrl,
                                playbackNote, popupLimiter, popupChildren, adDiag, notice, adBlock, adBlockedCount,
                                pendingPopup, customView, webPlayerActive, customCallback, exitFullscreen,
                            )
                            // Stored before loadUrl so the effects, the bar buttons and the window
                            // callback can reach the view as soon as loading begins.
                            webViewState.value = this
                            loadUrl(pageUrl)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // While a fullscreen view is shown, the cursor is drawn in that overlay instead,
                // because the overlay covers this one.
                if (webPlayerActive.value && customView.value == null) CursorDot(cursorX.floatValue, cursorY.floatValue)
                errorText.value?.let { err ->
                    Column(
                        Modifier.align(Alignment.Center).widthIn(max = 520.dp)
                            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(16.dp),
                    ) {
                        Text(err, color = MaterialTheme.colorScheme.error)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                            // Autofocus puts the remote's focus on retry as soon as the error
                            // panel appears.
                            TvActionButton(
                                text = localize(turkish, "⟳ Yeniden dene", "⟳ Retry"),
                                onClick = { errorText.value = null; webViewState.value?.reload() },
                                autoFocus = true,
                            )
                            TvActionButton(text = localize(turkish, "✕ Kapat", "✕ Close"), onClick = onClose)
                        }
                    }
                }
            }
        }
        // Sitenin tam ekran video görünümü her şeyin üstünde.
        customView.value?.let { v ->
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // key(v) makes each new fullscreen view get its own AndroidView. An AndroidView
                // runs its factory only once, so without this a later view would never be
                // attached.
                key(v) { AndroidView(factory = { v }, modifier = Modifier.fillMaxSize()) }
                if (webPlayerActive.value) CursorDot(cursorX.floatValue, cursorY.floatValue)
            }
        }
        choice.value?.let { panel ->
            Column(
                Modifier.align(Alignment.Center).widthIn(max = 560.dp)
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(16.dp),
            ) {
                Text(panel.message, style = MaterialTheme.typography.bodyMedium)
                panel.causes.forEach { Text("• $it", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // Only the first option is primary and takes focus, so pressing OK without moving
                // picks it.
                panel.options.forEachIndexed { i, c ->
                    TvActionButton(
                        text = PlaybackRouting.label(c, turkish),
                        onClick = { choose(panel, c) },
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        primary = i == 0,
                        autoFocus = i == 0,
                    )
                }
                panel.unavailable.forEach { Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
        // Confirming loads the popup's URL in the main WebView. Either button removes the dialog.
        pendingPopup.value?.let { request ->
            PopupConfirmDialog(
                turkish = turkish,
                request = request,
                onOpen = {
                    pendingPopup.value = null
                    webViewState.value?.loadUrl(request.url)
                },
                onCancel = { pendingPopup.value = null },
            )
        }
    }
}

/** Web Player imleci. */
@Composable
private fun CursorDot(x: Float, y: Float) {
    // r is half the 18 dp size, so the offset centres the dot on (x, y). At density 2, r = 18 px,
    // and x = 960 puts the left edge at 942.
    val r = with(LocalDensity.current) { 9.dp.toPx() }
    Box(
        Modifier.offset { IntOffset((x - r).roundToInt(), (y - r).roundToInt()) }
            .size(18.dp)
            .background(Color(0x88FFFFFF), CircleShape)
            .border(2.dp, Color.Black, CircleShape),
    )
}

/**
 * Looks only at the first video element. It returns 'none' when there is none or it has no layout
 * boxes, otherwise 'paused' or 'playing', which parseVideoState then reads.
 */
private const val VIDEO_STATE_JS =
    "(function(){var v=document.querySelector('video');if(!v||v.getClientRects().length===0)return 'none';" +
        "return v.paused?'paused':'playing';})();"
