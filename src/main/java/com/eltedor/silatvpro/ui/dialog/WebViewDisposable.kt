/*
 * Tears down the in-app browser when its Compose effect is disposed. It flushes ad diagnostics for
 * the current URL, leaves fullscreen, destroys every popup child, then blanks and destroys the
 * main WebView. Each step has its own try, so one failure does not skip the rest.
 */
package com.eltedor.silatvpro.ui.dialog

import android.util.Log
import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.provider.AdBlockEngine
import com.eltedor.silatvpro.provider.AdPageTally

/**
 * Tarayıcı kapanırken tanı verisini yazar, tam ekranı bırakır ve açılır pencerelerle ana WebView'i yok eder.
 */
internal class WebViewDisposable(
    private val exitFullscreen: () -> Unit,
    private val popupChildren: MutableList<WebView>,
    private val webViewState: MutableState<WebView?>,
    private val currentUrlState: MutableState<String>,
    private val adDiag: AdPageTally,
    private val adBlock: AdBlockEngine,
) : DisposableEffectResult {
    override fun dispose() {
        Log.i("SilaPlay", "tarayıcı kapandı; WebView yok ediliyor (webViewId=${webViewState.value?.let { System.identityHashCode(it) } ?: "yok"})")
        try {
            flushDiag(adDiag, adBlock, currentUrlState.value)
        } catch (_: Exception) {
        }
        // Tam ekran görünümü bırak.
        try {
            exitFullscreen()
        } catch (_: Exception) {
        }
        // The loop runs over a copy, so changes to popupChildren while a popup is destroyed do not
        // disturb it.
        popupChildren.toList().forEach { p ->
            try {
                p.stopLoading()
                p.destroy()
            } catch (_: Exception) {
            }
        }
        popupChildren.clear()
        webViewState.value?.let {
            try {
                it.stopLoading()
                // about:blank is loaded before destroy so that the page's running content stops
                // first.
                it.loadUrl("about:blank")
                it.destroy()
            } catch (_: Exception) {
            }
        }
        // The state is cleared even if destroy threw, so later code cannot reach the destroyed
        // WebView through it.
        webViewState.value = null
    }
}
