/*
 * Hosts PlayerScreen inside a bare ComponentActivity and feeds it from a local HttpServer that
 * answers by path. /stall never replies, /gone or a wrong User-Agent get a 404, and anything else
 * gets a one-second silent WAV. Tests drive the screen through Compose semantics and key events.
 * They wait by looping idle(), which advances the main looper clock, applies snapshot changes and
 * draws a Compose frame. The requests list records every path served, and tests poll it to see
 * which channel the player loaded.
 */
package com.eltedor.silatvpro.player

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.testing.ComposeMainDispatcher
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections

/** The internal player screen as the shells host it: a channel from a local server, zapping, Back, dead verdict. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private lateinit var server: HttpServer
    /**
     * Written on the server's handler threads and read on the test thread, hence the synchronized
     * list. waitFor also prints it when a wait times out.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    private val wav = silentWav()
    /**
     * Null until show runs. stop() uses it to clear the content and destroy the activity.
     */
    private var shown: ActivityController<ComponentActivity>? = null

    @Before fun startServer() {
        ComposeMainDispatcher.free()
        // Port 0 lets the system pick a free port, which url() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            requests += ex.requestURI.path
            val ua = ex.requestHeaders.getFirst("User-Agent")
            // A stalled stream: the request is taken and never answered.
            if (ex.requestURI.path.startsWith("/stall")) return@createContext
            // Only requests carrying the User-Agent SilaTest/1 succeed, so successful playback
            // shows the player sent the channel's httpHeaders.
            if (ex.requestURI.path.startsWith("/gone") || ua != "SilaTest/1") {
                // A length of -1 sends the status with no body.
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.responseHeaders.add("Content-Type", "audio/wav")
                ex.sendResponseHeaders(200, wav.size.toLong())
                ex.responseBody.write(wav)
            }
            // The stall branch returns before this line, so that exchange is left open.
            ex.close()
        }
        server.start()
    }

    @After fun stop() {
        // Compose's main dispatcher outlives the test while Robolectric drops the main looper's
        // messages between tests: leave composition and run what it posts, so no dispatch is lost.
        shown?.get()?.setContent {}
        idle()
        shown?.pause()?.stop()?.destroy()
        // Idles again after destroy so the work posted by the teardown runs while this test still
        // owns the looper.
        idle()
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    /**
     * The channel name is the path without slashes, so /two.wav gives two.wav, which is the form
     * the zapped list records.
     */
    private fun channel(path: String) = Channel(path.trim('/'), "Test", url(path), httpHeaders = mapOf("User-Agent" to "SilaTest/1"))

    @Test fun channelPlaysWithItsHeadersZapsByKeyAndQuickPanelAndBackCloses() {
        val list = listOf(channel("/one.wav"), channel("/two.wav"), channel("/three.wav"))
        var dismissed = 0
        val zapped = mutableListOf<String>()
        // The callbacks count dismissals and record the name of each channel the screen zaps to.
        val activity = show { PlayerScreen(list[0], Lang.EN, { dismissed++ }, list, { zapped += it.name }) }

        // The channel's request reaches the server with its header and the player gets ready
        // (raw PCM needs no decoder under Robolectric), with no error box.
        waitFor { "/one.wav" in requests && playerView(activity).player?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED } }
        assertTrue(texts(activity).none { it == t("retry", Lang.EN) })

        // The wait that follows passes only when CHANNEL_UP makes the player request the second
        // file.
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP)
        waitFor { "/two.wav" in requests }

        // The quick panel opens on the playing channel; one row down and OK zaps to the third.
        key(activity, KeyEvent.KEYCODE_DPAD_UP) // shows the controls again
        // The button is matched by its full text: a prefix, a space and the translated
        // channel_list label.
        click(activity, "\uD83D\uDCCB " + t("channel_list", Lang.EN))
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_ENTER)
        waitFor { "/three.wav" in requests }
        assertEquals("the host hears of each zap", listOf("two.wav", "three.wav"), zapped)

        // Back as the system hands it on (a Back key may first be spent moving Compose focus out
        // of a focused overlay button, depending on whether the controls auto-hid by then).
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { dismissed > 0 }
        // Exactly one dismissal: a single Back must close the screen once.
        assertEquals(1, dismissed)
    }

    @Test fun notFoundChannelGivesTheDeadVerdictAndTheErrorBox() {
        val verdicts = mutableListOf<Pair<String, Boolean>>()
        val gone = channel("/gone.ts")
        val activity = show {
            PlayerScreen(gone, Lang.EN, {}, onDeadVerdict = { u, dead -> verdicts += u to dead })
        }
        // Waits up to 60 s instead of the default 30 s. The verdict must be the channel's URL
        // paired with true.
        waitFor(60_000) { verdicts.isNotEmpty() }
        assertEquals(listOf(gone.url to true), verdicts)
        assertTrue(texts(activity).contains(t("retry", Lang.EN)))
    }

    @Test fun aStreamThatNeverStartsIsToldWhenTheWatchdogRunsOut() {
        val activity = show { PlayerScreen(channel("/stall.ts"), Lang.EN, {}) }
        // The match is on the substring 25 saniye. Since idle() advances the looper 100 ms per
        // step, reaching 25 s of looper time takes at least 250 steps.
        waitFor { texts(activity).any { "25 saniye" in it } }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private val frames = ComposeMainDispatcher.frames

    /**
     * Builds and sets up a ComponentActivity, sets the content and idles once so the first
     * composition runs. The controller is kept in shown for teardown.
     */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit): ComponentActivity {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        shown = controller
        val activity = controller.get()
        activity.setContent { content() }
        idle()
        return activity
    }

    // Each step lets 100 ms pass on the main looper's clock (ExoPlayer's load retries wait on it).
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Pushes pending snapshot writes out so recomposition is scheduled before the frame is
        // drawn.
        Snapshot.sendApplyNotifications()
        // The frame clock takes nanoseconds, so uptime milliseconds are multiplied by 1,000,000.
        frames.doFrame(SystemClock.uptimeMillis() * 1_000_000)
        // Runs whatever the frame posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The timeout counts wall-clock time, not looper time. The 10 ms sleep in each loop gives the
     * server and player threads time to progress.
     */
    private fun waitFor(timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; requests=$requests" }
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * Finds the first ViewRootForTest under android.R.id.content and returns its unmerged root, so
     * each node keeps its own Text. It throws if no Compose view is there.
     */
    private fun root(activity: ComponentActivity): SemanticsNode {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        fun find(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(content!!)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    /**
     * Flattens the tree depth-first, with each parent before its children.
     */
    private fun nodes(activity: ComponentActivity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root(activity))
        return out
    }

    /**
     * Sends a full down and up pair, then idles once so the key's effects are composed before the
     * next step.
     */
    private fun key(activity: ComponentActivity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    /**
     * Clicks the first node with an OnClick action whose own or descendant texts include text
     * exactly. first() throws when no node matches.
     */
    private fun click(activity: ComponentActivity, text: String) {
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        val node = nodes(activity).first { it.config.getOrNull(SemanticsActions.OnClick) != null && text in texts(it) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Collects every Text on every unmerged node in tree order. Tests search it for the retry
     * label and the watchdog message.
     */
    private fun texts(activity: ComponentActivity) =
        nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun playerView(activity: ComponentActivity): PlayerView {
        fun find(v: View): PlayerView? =
            v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Throws a NullPointerException if the window holds no PlayerView.
        return find(activity.window.decorView)!!
    }

    /** 1 s of 8 kHz mono 16-bit silence: raw PCM needs no decoder. */
    private fun silentWav(): ByteArray {
        // 8000 samples per second at 2 bytes each gives 16000 bytes for one second.
        val data = ByteArray(16000)
        val out = ByteArrayOutputStream()
        // Writes the n low-order bytes of v, least significant first, as the WAV header fields
        // require.
        fun le(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xFF) }
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data,
        // here 16036.
        out.write("RIFF".toByteArray()); le(36 + data.size, 4); out.write("WAVE".toByteArray())
        // fmt chunk of length 16: PCM format 1, one channel, 8000 Hz, byte rate 16000, block align
        // 2 and 16 bits per sample.
        out.write("fmt ".toByteArray()); le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(16000, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(data.size, 4); out.write(data)
        return out.toByteArray()
    }
}
