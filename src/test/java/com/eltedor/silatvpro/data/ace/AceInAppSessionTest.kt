package com.eltedor.silatvpro.data.ace

import android.os.Looper
import com.eltedor.silatvpro.model.Channel
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.acestream.AceEngineStandIn

@RunWith(RobolectricTestRunner::class)
class AceInAppSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The infohash is 40 hex characters: "0a1b" repeated ten times.
     */
    private val channel = Channel("Ace 1", "AceStream", "acestream://" + "0a1b".repeat(10), isAceStream = true)

    @After fun tearDown() {
        AceEngineManager.disconnect()
        AceEngineStandIn.uninstall(app)
    }

    /** Runs [block] on the main thread, turning the main looper (and its clock) until it ends. */
    private fun <T> onMain(block: suspend () -> T): T {
        // Under Robolectric, Dispatchers.Main posts to the main looper, which only runs when it is
        // stepped, so the coroutine makes no progress until the loop below steps it.
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        val deadline = System.currentTimeMillis() + 20_000
        while (!job.isCompleted && System.currentTimeMillis() < deadline) {
            // Each step moves the looper's clock on by 5 ms, so delays inside the session come
            // due, while the sleep gives other threads time to post results back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
        // getCompleted throws if the job has not finished, so a run that hits the 20-second limit
        // fails the test instead of returning a value.
        @Suppress("OPT_IN_USAGE")
        return job.getCompleted()
    }

    @Test fun inAppSessionBindsTheEngineAndGetsAPlayableUrl() {
        AceEngineStandIn.install(app, port = 0)
        val result = onMain { AceStreamController.startPlayback(app, channel) }

        // The cast throws if the controller returned any other result.
        val url = (result as AceStreamController.StartResult.Playable).url
        assertTrue(url, url.startsWith("http://127.0.0.1:${AceEngineStandIn.httpPort}/ace/r/"))
        assertEquals(EngineState.ENGINE_READY, AceEngineManager.state.value)
        assertEquals(0x47, URL(url).openStream().use { it.read() })   // MPEG-TS sync byte
    }

    @Test fun withoutTheEngineAppTheSessionReportsBindFailed() {
        // Nothing is installed here, so no engine can be bound.
        val result = onMain { AceStreamController.startPlayback(app, channel) }
        assertEquals(AceStreamController.StartResult.BindFailed, result)
    }
}
