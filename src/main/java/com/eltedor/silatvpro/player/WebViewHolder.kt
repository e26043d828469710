package com.eltedor.silatvpro.player

import android.webkit.WebView

private class WebViewHolder {
    var web: android.webkit.WebView? = null
    /**
     * Does nothing while web is null; exceptions from the call are swallowed.
     */
    fun eval(js: String) { try { web?.evaluateJavascript(js, null) } catch (_: Exception) {} }
}
