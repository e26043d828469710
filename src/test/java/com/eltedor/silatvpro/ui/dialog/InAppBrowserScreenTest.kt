/*
 * Hosts InAppBrowserScreen and AdBlockSettingsContent in Robolectric activities and drives them
 * through the unmerged semantics tree of the single Compose root in the activity window. click
 * finds the first node showing the exact text and climbs to the nearest parent that has OnClick.
 * It then idles the looper 20 ms so recomposition runs. texts flattens every Text entry of every
 * node. The ad-block engine and filter-list manager come from holders that outlive one
 * composition, so the toggle test reads the current state first and asserts a flip rather than a
 * fixed value.
 */
package com.eltedor.silatvpro.ui.dialog

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.provider.PlayTarget
import com.eltedor.silatvpro.provider.platform.AdBlockHolder
import com.eltedor.silatvpro.provider.platform.FilterListHolder
import com.eltedor.silatvpro.testing.StubHosts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The browser screen as its callers host it (the page loads, "Open in SilaTV" hands a provider item
 * over, Back closes) and the full ad-block settings (filter toggle, a filter list turned off, a list
 * download checked against its pin).
 */
@RunWith(RobolectricTestRunner::class)
class InAppBrowserScreenTest {
    @Test fun providerPageIsHandedToThePlayerAndBackCloses() {
        val page = "https://framatube.org/w/abcdef123"
        // The play callback records the four values the screen passes, then calls report so the
        // status text it shows can be checked.
        val played = mutableListOf<List<Any>>()
        var closed = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            InAppBrowserScreen(Lang.EN, "Clip", page, { closed++ }, { p, i, t, target, report ->
                played += listOf(p, i, t, target); report("started")
            })
        }
        idle()
        // The first WebView met in a depth-first walk of the window's views.
        val web = find(activity.window.decorView) { it is WebView } as WebView
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).webViewClient is InAppBrowserWebViewClient)
        assertTrue(shadowOf(web).webChromeClient is InAppBrowserChromeClient)

        // The first click opens the target choice and the second picks the SilaTV player.
        click(activity, "▶ Open in SilaTV")
        click(activity, "▶ SilaTV Player")
        // The second value expected is the last path segment of the page URL, and the title is the
        // one given to the screen.
        assertEquals(listOf(listOf("pt", "abcdef123", "Clip", PlayTarget.SILATV_PLAYER)), played)
        assertTrue("started" in texts(activity))

        // Back goes through the activity's dispatcher; the screen has to handle it by calling its
        // close callback exactly once.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(1, closed)
    }

    @Test fun togglesAndAListDownloadCheckedAgainstItsPinnedHash() {
        StubHosts.ensure()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AdBlockSettingsContent(Lang.EN) }
        idle()
        val engine = AdBlockHolder.get(activity)
        // The engine may start on or off, so the expected label is built from its current state.
        val was = engine.getEnabled()
        click(activity, "🛡 Ad blocking: " + if (was) "ON" else "OFF")
        assertTrue(engine.getEnabled() != was)

        val lists = FilterListHolder.manager(activity)
        // The label with the check mark is the ON form; after the click only "EasyList: OFF" is
        // expected.
        click(activity, "✓ EasyList: ON")
        assertFalse(texts(activity).toString(), lists.isEnabled("easylist"))
        assertTrue(texts(activity).toString(), "EasyList: OFF" in texts(activity))

        // the stand-in host serves its own small list, not the pinned file: the hash check refuses it
        click(activity, "⬇ Download: EasyList")
        // Polls until a status line starting with EasyList mentions SHA-256; check fails with the
        // visible texts once 20 s have passed.
        val end = System.currentTimeMillis() + 20_000
        while (texts(activity).none { "SHA-256" in it && it.startsWith("EasyList") }) {
            check(System.currentTimeMillis() < end) { texts(activity).toString() }
            idle(); Thread.sleep(20)
        }
        // A refused download must leave the list not installed.
        assertFalse(lists.isInstalled("easylist"))
    }

    /**
     * Runs due main-looper work and moves the clock on by 20 ms.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Returns the view itself if it matches, else the first match among its children depth-first,
     * or null.
     */
    private fun find(v: View, pred: (View) -> Boolean): View? =
        if (pred(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pred) } }

    private fun nodes(activity: ComponentActivity): List<SemanticsNode> {
        // Only the first Compose root in the activity window is searched, so content in dialogs is
        // not reachable from these helpers.
        val root = (find(activity.window.decorView) { it is ViewRootForTest } as ViewRootForTest)
            .semanticsOwner.unmergedRootSemanticsNode
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root)
        return out
    }

    private fun texts(activity: ComponentActivity) =
        nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun click(activity: ComponentActivity, text: String) {
        val n = nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        var c: SemanticsNode? = n
        // In the unmerged tree the Text node is often not the clickable one, so the walk climbs
        // parents; the !! throws if no ancestor has OnClick.
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        c!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
