package com.eltedor.silatvpro.player

import android.annotation.SuppressLint
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.eltedor.silatvpro.model.Channel

/**
 * YouTube kanalını YouTube'un kendi sayfasında (WebView) tam ekran oynatır; Geri tuşu kapatır.
 * Callers key it on the URL, so another URL gets a fresh page.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun YouTubePlayerScreen(channel: Channel, onDismiss: () -> Unit) {
    val holder = remember { WebViewHolder() }
    BackHandler { onDismiss() }
    // The page is torn down with the screen, so its video stops when the screen closes.
    DisposableEffect(Unit) {
        onDispose {
            holder.web?.destroy()
            holder.web = null
        }
    }
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                webViewClient = WebViewClient()
                webChromeClient = WebChromeClient()
                holder.web = this
                loadUrl(channel.url)
            }
        },
        modifier = Modifier.fillMaxSize().background(Color.Black)
    )
}

private class WebViewHolder {
    var web: android.webkit.WebView? = null
    /**
     * Does nothing while web is null; exceptions from the call are swallowed.
     */
    fun eval(js: String) { try { web?.evaluateJavascript(js, null) } catch (_: Exception) {} }
}
