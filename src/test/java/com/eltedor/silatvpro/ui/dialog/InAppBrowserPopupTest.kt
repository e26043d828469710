/*
 * Exercises InAppBrowserChromeClient's handling of window.open requests without any UI. popup
 * builds a WebViewTransport message and calls onCreateWindow, then sends the child WebView a
 * main-frame navigation to the target URL. The notice and pending states shared with the client
 * are where its decisions surface. A cross-site target becomes a pending AskUser decision, a
 * same-site target loads in the parent, and the limiter refuses requests without a gesture or
 * beyond the rate. JUnit builds a new instance per test, so popup counts add up only within one
 * test.
 */
package com.eltedor.silatvpro.ui.dialog

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.eltedor.silatvpro.provider.AdBlockEngine
import com.eltedor.silatvpro.provider.AdPageTally
import com.eltedor.silatvpro.provider.InMemoryAdBlockStore
import com.eltedor.silatvpro.provider.PopupGuard
import com.eltedor.silatvpro.provider.PopupLimiter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppBrowserPopupTest {
    private val parent = WebView(RuntimeEnvironment.getApplication())
    private val notice = mutableStateOf<String?>(null)
    private val pending = mutableStateOf<PopupGuard.Decision.AskUser?>(null)
    private val chrome = InAppBrowserChromeClient(
        mutableStateOf(false), mutableStateOf(false), mutableStateOf(""), parent, false, mutableStateOf(false),
        mutableStateOf("https://www.example.com/watch"), mutableStateOf<String?>(null), PopupLimiter(),
        mutableListOf(), AdPageTally(), notice, AdBlockEngine(InMemoryAdBlockStore()), mutableIntStateOf(0),
        pending, mutableStateOf<View?>(null), mutableStateOf(false),
        mutableStateOf<WebChromeClient.CustomViewCallback?>(null), {},
    )

    /** The page asks for a window (as WebView does on window.open) and the popup starts loading [url]. */
    private fun popup(url: String, gesture: Boolean = true): Boolean {
        val msg = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = parent.WebViewTransport() }
        // If the client declines the window, no child exists, and popup reports false without
        // navigating.
        if (!chrome.onCreateWindow(parent, false, gesture, msg)) return false
        // onCreateWindow puts the new child WebView into the transport; this cast reads it back.
        val child = (msg.obj as WebView.WebViewTransport).webView
        // The child's client gets the target as a main-frame GET with a gesture, the shape a
        // popup's first load has.
        shadowOf(child).webViewClient.shouldOverrideUrlLoading(child, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        })
        return true
    }

    @Test fun popupToAnotherSiteIsAskedAboutAndASameSiteOneOpensInThePage() {
        assertTrue(popup("https://other.example/offer"))
        assertEquals(PopupGuard.Decision.AskUser("https://other.example/offer", "other.example", PopupGuard.Reason.OTHER_SITE), pending.value)
        // A cross-site target must not load in the parent while the user has not answered.
        assertNotEquals("https://other.example/offer", shadowOf(parent).lastLoadedUrl)

        // Cleared so the next check sees only what the same-site popup does.
        pending.value = null
        assertTrue(popup("https://video.example.com/clip"))
        assertNull(pending.value)
        assertEquals("https://video.example.com/clip", shadowOf(parent).lastLoadedUrl)
    }

    @Test fun popupsNeedAGestureAndAreLimitedToTwoInTenSeconds() {
        // The request without a gesture is refused and does not use up the limit: the next two
        // gestured requests still pass before the third is refused.
        assertFalse(popup("https://www.example.com/a", gesture = false))
        assertTrue(popup("https://www.example.com/a"))
        assertTrue(popup("https://www.example.com/b"))
        assertFalse(popup("https://www.example.com/c"))
        // The refused third request also sets the notice text the user sees.
        assertEquals("Too many pop-up requests were blocked.", notice.value)
    }
}
