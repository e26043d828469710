package com.eltedor.silatvpro.ui.dialog

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.eltedor.silatvpro.data.ace.AceEngineManager
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.acestream.AceEngineStandIn

@RunWith(RobolectricTestRunner::class)
class AceStreamDialogTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A 40-character hex content id; the expected intent data below embeds it unchanged.
     */
    private val id = "0123456789abcdef0123456789abcdef01234567"
    private val channel = Channel("Ace Sport", "AceStream", "acestream://$id", isAceStream = true)

    @After fun tearDown() {
        AceEngineManager.disconnect()
        AceEngineStandIn.uninstall(app)
    }

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        idle()
        return activity
    }

    /**
     * Runs posted main-looper work and moves the clock on by 5 ms.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))

    /** Every semantics node of the activity and of its dialogs' windows. */
    private fun nodes(activity: ComponentActivity): List<SemanticsNode> {
        // Compose roots are found by a depth-first view walk; dialogs have their own windows, so
        // only the decor views of dialogs still showing are searched as well.
        val roots = mutableListOf<ViewRootForTest>()
        fun find(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
        }
        find(activity.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { find(it.window!!.decorView) }
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // The unmerged tree keeps a Text node apart from its clickable parent, which is why click
        // also looks at children.
        roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Joins each node's text parts with no separator; nodes without a Text property drop out.
     */
    private fun texts(activity: ComponentActivity): List<String> =
        nodes(activity).mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } }

    /** Waits (turning the main looper) until [text] shows. */
    private fun awaitText(activity: ComponentActivity, text: String) {
        // 20-second wall-clock limit; each round idles the looper and sleeps 5 ms so results
        // posted from other threads reach the main thread.
        val deadline = System.currentTimeMillis() + 20_000
        while (texts(activity).none { text in it } && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(5) }
        // The message lists every visible text, so a timeout shows what was on screen instead.
        assertTrue("'$text' in ${texts(activity)}", texts(activity).any { text in it })
    }

    private fun click(activity: ComponentActivity, text: String) {
        // Takes the first clickable node whose own text, or a direct child's text, equals text
        // exactly; first throws if there is none.
        val node = nodes(activity).first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                (listOf(n) + n.children).any { c -> c.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test fun withTheEngineAppTheChannelIsHandedToTheAcePlayer() {
        AceEngineStandIn.install(app)
        var dismissed = false
        val activity = show { AceStreamDialog(channel, Lang.EN, onDismiss = { dismissed = true }) }

        // The test reads the start intent right after show, with no waiting loop, and
        // nextStartedActivity removes it from the recorded queue.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("org.acestream.action.start_content", sent.action)
        assertEquals("acestream:?content_id=$id", sent.dataString)
        assertEquals("{\"type\": 3}", sent.getStringExtra("org.acestream.EXTRA_SELECTED_PLAYER"))
        assertEquals(AceEngineStandIn.DEFAULT_PACKAGE, sent.`package`)
        assertTrue(dismissed)
    }

    @Test fun withTheEngineServiceButNoAcePlayerTheChannelPlaysInTheApp() {
        AceEngineStandIn.install(app, port = 0)
        shadowOf(app.packageManager).removeActivity(ComponentName(AceEngineStandIn.DEFAULT_PACKAGE, "${AceEngineStandIn.DEFAULT_PACKAGE}.StartContentActivity"))
        var played: Channel? = null
        show { AceStreamDialog(channel, Lang.EN, onDismiss = {}, onPlayInApp = { played = it }) }

        val deadline = System.currentTimeMillis() + 20_000
        // played stays null if the callback never fires within 20 s, and the !! below then fails
        // the test.
        while (played == null && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(5) }
        val inApp = played!!
        assertTrue(inApp.url, inApp.url.startsWith("http://127.0.0.1:${AceEngineStandIn.httpPort}/ace/r/"))
        assertEquals(false, inApp.isAceStream)   // the host routes it to its own player, not back here
    }

    @Test fun withoutTheEngineAppTheInstallChoiceOpensThePlayStore() {
        // Registers a Play Store activity that accepts VIEW intents with the market scheme, so an
        // install link has something to resolve to.
        val play = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(play)
            addIntentFilterForActivity(play, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market")
            })
        }
        val activity = show { AceStreamDialog(channel, Lang.EN, onDismiss = {}) }

        awaitText(activity, "AceStream Engine required.")
        // Nothing may be launched before the user picks Install.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        click(activity, "Install")
        // The install intent is read from the application's started activities, not from the
        // activity's.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=org.acestream.node", sent.dataString)
        assertEquals("com.android.vending", sent.`package`)
    }

    @Test fun theTestScreenListsTheRunningEngineAsReachable() {
        AceEngineStandIn.install(app)
        AceEngineStandIn.startHttp(AceEngineStandIn.DEFAULT_PORT)
        val activity = show { AceStreamTestScreen(onDismiss = {}, sampleUrl = channel.url) }

        awaitText(activity, "🟢 Ready")
        val shown = texts(activity)
        // These are exact matches against whole node texts, not substring checks as in awaitText.
        assertTrue(shown.toString(), "✅ Running" in shown && "✅ Open" in shown)
        assertTrue(shown.toString(), "✅ ${AceEngineStandIn.DEFAULT_PACKAGE}" in shown)
    }
}
