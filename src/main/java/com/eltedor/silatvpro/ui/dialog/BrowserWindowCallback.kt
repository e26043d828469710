package com.eltedor.silatvpro.ui.dialog

import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.provider.BrowserBarPolicy
import com.eltedor.silatvpro.provider.WebPlayerCursor
import kotlin.jvm.internal.Ref

/**
 * Pencere çağrısını tarayıcıya göre özelleştiren sarmalayıcı: çubuk gizliyken Yukarı/menü
 * tuşunu WebView'dan ÖNCE yakalayıp çubuğu geri getirir.
 * Diğer tuş ve dokunuşlar aynen asıl pencere çağrısına geçer.
 */
internal class BrowserWindowCallback(
    private val orig: Window.Callback,
    private val swallowUpFor: Ref.IntRef,
    private val showBar: () -> Unit,
    private val barGizliState: MutableState<Boolean>,
    private val webPlayerAktifState: MutableState<Boolean>,
    private val secimState: MutableState<ChoicePanel?>,
    private val hataState: MutableState<String?>,
    private val dp: Float,
    private val cursorDownTime: LongArray,
    private val customViewState: MutableState<View?>,
    private val webViewState: MutableState<WebView?>,
    private val cursorXState: MutableFloatState,
    private val cursorYState: MutableFloatState,
) : Window.Callback by orig {

    /**
     * Order matters: a pending swallow is checked first so the ACTION_UP of the reveal key never
     * reaches the WebView, and cursor handling runs only when neither earlier step consumed the
     * event.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val tus = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> BrowserBarPolicy.KeyKind.UP
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_INFO,
            KeyEvent.KEYCODE_SETTINGS ->
                BrowserBarPolicy.KeyKind.MENU_LIKE
            else -> BrowserBarPolicy.KeyKind.OTHER
        }
        // Çubuğu geri getiren tuşun ACTION_UP'ını yut; yutma bir kez yapılır.
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == swallowUpFor.element) {
            // Reset to -1 so exactly one ACTION_UP is consumed; a later press of the same key
            // passes through normally.
            swallowUpFor.element = -1
            return true
        }
        // Çubuk gizliyken üst/menü tuşu → çubuğu geri getir, tuşu WebView'a/uygulamaya verme.
        if (event.action == KeyEvent.ACTION_DOWN &&
            BrowserBarPolicy.revealsHiddenBar(
                barGizliState.value, webPlayerAktifState.value, tus
            )
        ) {
            Log.d("SilaBar", "çubuk geri getirildi (tuş=${event.keyCode})")
            // Remember the key code so its matching ACTION_UP is swallowed too; otherwise the
            // WebView would receive an UP with no DOWN.
            swallowUpFor.element = event.keyCode
            showBar()
            return true
        }
        // Web oynatıcı açıkken sanal imleç tuşları; seçim paneli ve hata durumu da
        // imlecin tuşları alıp almayacağına karar vermek için verilir.
        val imlecKey = WebPlayerCursor.handlesKeys(
            webPlayerAktifState.value, barGizliState.value,
            secimState.value != null, hataState.value != null
        ) && cursorKey(
            density = dp,
            cursorDownTime = cursorDownTime,
            customViewState = customViewState,
            webViewState = webViewState,
            cursorXState = cursorXState,
            cursorYState = cursorYState,
            event = event
        )
        // Media keys are tried only while the web player is active; everything still unhandled
        // falls back to the original callback.
        return if (imlecKey) true
        else if (webPlayerAktifState.value && webPlayerMediaKey(webViewState, event)) true
        else orig.dispatchKeyEvent(event)
    }
}
