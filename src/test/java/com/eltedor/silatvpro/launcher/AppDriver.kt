package com.eltedor.silatvpro.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.eltedor.silatvpro.testing.ComposeMainDispatcher
import com.eltedor.silatvpro.testing.StubHosts
import com.eltedor.silatvpro.testing.SystemDownloads
import com.eltedor.silatvpro.ui.screens.TestKeyStore
import com.eltedor.silatvpro.ui.screens.composeRoots
import com.eltedor.silatvpro.ui.screens.semanticsNodes
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.acestream.AceEngineStandIn
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Plays the host's part for the app's start: MainActivity (with SilaApp, from the manifest) under
 * Robolectric, the stand-in web hosts answering, the AceStream engine stand-in and a video player
 * installed, and the system's DownloadManager played ([SystemDownloads]). It
 * takes user actions (keys, clicks on a text, typed text, waits) and reads back the visible texts,
 * the intents sent to other apps and a screenshot. Used by [StartApp] and the shell's tests.
 */
class AppDriver(prefs: Map<String, String> = emptyMap()) {
    val app = RuntimeEnvironment.getApplication()
    private val controller: ActivityController<out Activity>
    val activity: Activity get() = controller.get()
    private val intents = mutableListOf<Intent>()

    init {
        StubHosts.ensure()
        TestKeyStore.install()
        AceEngineStandIn.install(app)
        SystemDownloads.signApp(app)
        installVideoPlayer()
        if (prefs.isNotEmpty()) {
            val e = app.getSharedPreferences("sila_tv_prefs", 0).edit()
            prefs.forEach { (k, v) -> e.putString(k, v) }
            e.commit()
        }
        // Frames come only as the clock is stepped (see idle): by default Robolectric runs each
        // frame at once and moves the clock on, so an endless animation (the first-run chooser's
        // glow) never lets the looper go idle.
        ShadowChoreographer.setPaused(true)
        ComposeMainDispatcher.free()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName("com.eltedor.silatvpro.MainActivity") as Class<out Activity>
        controller = Robolectric.buildActivity(cls).setup()
        idle()
    }

    /** Another app: a video player that takes the external player mode's hand-off (Robolectric records the intent). */
    private fun installVideoPlayer() {
        val player = ComponentName("org.example.videoplayer", "org.example.videoplayer.PlayerActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(player)
        shadowOf(app.packageManager).addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
            listOf("video/*", "application/vnd.apple.mpegurl", "application/dash+xml").forEach(::addDataType)
        })
    }

    /**
     * Runs what is due on the main thread and lets the clock on by a frame; then measures and lays
     * out by hand (nothing draws under Robolectric, and layout is what composes lazy list items).
     * Downloads the app queued are done meanwhile, as the system's DownloadManager would.
     */
    fun idle() {
        SystemDownloads.serve(app)
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        runCatching { roots().forEach { it.measureAndLayoutForTest() } }
    }

    /** Waits [ms] of wall-clock time, running the main looper meanwhile (work on other threads posts back to it). */
    fun waitMs(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
    }

    /** Runs the main looper until [done] holds; throws with the visible texts after [timeoutMs]. */
    fun until(what: String, timeoutMs: Long = 120_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; shown: ${texts()}" }
            idle()
            Thread.sleep(20)
        }
    }

    private fun roots(): List<ViewRootForTest> = composeRoots(activity)

    private fun nodes(): List<SemanticsNode> = semanticsNodes(activity)

    private fun text(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /** Texts on screen, top to bottom as the semantics tree holds them. */
    fun texts(): List<String> = nodes().map(::text).filter { it.isNotEmpty() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** Clicks the nearest clickable node at or above the [index]-th node whose text (or content description) is [text]. */
    fun click(text: String, index: Int = 0) = act(text, index, SemanticsActions.OnClick)

    private fun act(text: String, index: Int, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        val hits = nodes().filter { text(it) == text }.ifEmpty { nodes().filter { text(it).contains(text) } }
            .ifEmpty { nodes().filter { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text } } }
        var n: SemanticsNode? = hits.getOrNull(index) ?: error("no '$text' #$index among ${texts()}")
        while (n != null && n.config.getOrNull(action) == null) n = n.parent
        checkNotNull(n) { "'$text' has no click action" }.config[action].action!!.invoke()
        idle()
    }

    /**
     * Presses and releases a key, e.g. "DPAD_DOWN", "ENTER", "BACK". Back goes the system's way, through the back dispatcher.
     * As a remote's key does, it first takes the window out of touch mode, so that Compose moves focus.
     */
    fun key(name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        activity.window.decorView.viewRootImpl.touchModeChanged(false)
        idle()
        if (code == KeyEvent.KEYCODE_BACK) {
            (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        } else {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            idle()
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        idle()
    }

    /** Types [text] into the focused text field, else into the first one shown. */
    fun type(text: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
            ?: error("no text field among ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Where the first node whose text is [text] lies in its window. */
    fun boundsOf(text: String): Rect = nodes().first { text(it) == text }.boundsInRoot

    /** Ends the activity (its player, its effects) and runs what its end leaves due. */
    fun close() {
        runCatching { controller.pause().stop().destroy() }
        repeat(10) { idle() }
    }

    /** Intents started for other apps so far (new ones since the last call are collected). */
    fun intents(): List<Intent> {
        val sh = shadowOf(app)
        while (true) intents += sh.nextStartedActivity ?: break
        return intents.toList()
    }

    /** Draws the window into a PNG (Robolectric's native graphics). */
    fun screenshot(file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Runs one action: "key NAME", "click TEXT", "type TEXT", "wait MS", "until TEXT" (waits up to
     * two minutes for a text to show).
     */
    fun run(action: String) {
        val verb = action.substringBefore(' ').trim().lowercase()
        val arg = action.substringAfter(' ', "").trim()
        when (verb) {
            "key" -> key(arg)
            "click" -> click(arg)
            "type" -> type(arg)
            "wait" -> waitMs(arg.toLong())
            "until" -> until("'$arg'") { shows(arg) }
            else -> error("unknown action '$action' (key, click, type, wait, until)")
        }
    }
}
