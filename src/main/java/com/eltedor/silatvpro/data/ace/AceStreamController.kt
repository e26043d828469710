package com.eltedor.silatvpro.data.ace

import android.content.Context
import android.os.SystemClock
import com.eltedor.silatvpro.data.AceResolver
import com.eltedor.silatvpro.data.AceStreamManager
import com.eltedor.silatvpro.model.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finite-state lifecycle for AceStream playback.
 *
 *     IDLE ──startPlayback()──▶ PREPARING ──engine ready──▶ PLAYING
 *       ▲                                                      │
 *       │                 new playback request                 ▼
 *       └──── TEARING_DOWN ◀── disconnect + settle ◀──────────┘
 *
 *   - [startPlayback] calls are serialized by a Mutex.
 *   - Before any new start, [needsTeardown]/[teardownInternal] unwinds the previous
 *     playback lifecycle (stopEventPolling → stopCurrentSession →
 *     disconnectAndAwait → reset).
 *   - Teardown is timeout-bounded ([TEARDOWN_TIMEOUT_MS]) and always ends in IDLE,
 *     even if an inner step fails or hangs.
 *   - Every phase is logged through [AceStreamManager].
 */
object AceStreamController {

    enum class AcePlaybackState {
        IDLE, PREPARING, PLAYING, TEARING_DOWN,
    }

    sealed class StartResult {
        /** Engine started and the engine HTTP reproduction URL was built. */
        data class Playable(val url: String) : StartResult()
        /** The engine reported BIND_FAILED. */
        object BindFailed : StartResult()
        /** Engine did not reach ENGINE_READY. */
        data class EngineError(val state: EngineState, val error: String?) : StartResult()
        /** ENGINE_READY reached, but the reproduction URL could not be built (port/id). */
        data class UrlError(val port: Int?, val cid: String?) : StartResult()
    }

    /**
     * Bounds the whole teardown sequence, which includes the DISCONNECT_SETTLE_MS wait.
     */
    private const val TEARDOWN_TIMEOUT_MS = 10_000L
    private const val DISCONNECT_SETTLE_MS = 1_200L

    private val _state = MutableStateFlow(AcePlaybackState.IDLE)
    val state: StateFlow<AcePlaybackState> = _state.asStateFlow()

    /**
     * Serializes startPlayback, so teardown and the following start never interleave with another
     * request.
     */
    private val mutex = Mutex()

    /** Tears down any previously-alive lifecycle, then starts a fresh one. */
    suspend fun startPlayback(context: Context, channel: Channel): StartResult = mutex.withLock {
        if (needsTeardown()) {
            teardownInternal("yeni oynatma isteği: ${channel.name}")
        }
        // Set before the engine call suspends, so observers see PREPARING for the whole engine
        // start.
        _state.value = AcePlaybackState.PREPARING
        AceStreamManager.i("[AceLC] PREPARING (${channel.name})")

        val engineState = AceEngineManager.startForPlayback(context)
        if (engineState != EngineState.ENGINE_READY) {
            _state.value = AcePlaybackState.IDLE
            AceStreamManager.w("[AceLC] PREPARE_FAILED engineState=$engineState")
            // Only BIND_FAILED gets its own result; every other non-ready state carries the
            // engine's last error.
            return if (engineState == EngineState.BIND_FAILED) StartResult.BindFailed
            else StartResult.EngineError(engineState, AceEngineManager.diagnosticsSnapshot().lastError)
        }

        val port = AceEngineManager.httpApiPortOrNull()
        val cid = AceResolver.contentId(channel.url)
        if (port == null || cid == null) {
            // The engine is already ENGINE_READY here, so the next start will tear it down even
            // though this state is IDLE.
            _state.value = AcePlaybackState.IDLE
            AceStreamManager.w("[AceLC] PREPARE_FAILED url üretilemedi (port=$port, id=$cid)")
            return StartResult.UrlError(port, cid)
        }

        // Opens the stream on the engine's HTTP API port and yields the playback URL.
        // An infohash in the URL's query is sent to the engine as an infohash, as AceLauncher does.
        val playbackUrl = AceStreamSession.openStream(port, cid, AceResolver.idKey(channel.url))
        _state.value = AcePlaybackState.PLAYING
        AceStreamManager.i("[AceLC] PLAYING (${channel.name})")
        return StartResult.Playable(playbackUrl)
    }

    /**
     * Teardown also runs when this controller is IDLE but the engine still reports ENGINE_READY,
     * as after a UrlError, so a new start never begins on an engine left ready.
     */
    private fun needsTeardown(): Boolean =
        _state.value != AcePlaybackState.IDLE ||
            AceEngineManager.state.value == EngineState.ENGINE_READY

    /** Unwinds the current lifecycle within [TEARDOWN_TIMEOUT_MS] and leaves the state IDLE. */
    private suspend fun teardownInternal(reason: String) {
        // elapsedRealtime is monotonic, so durationMs is unaffected by wall-clock changes.
        val start = SystemClock.elapsedRealtime()
        _state.value = AcePlaybackState.TEARING_DOWN
        AceStreamManager.i("[AceLC] TEARDOWN_START reason=$reason")

        // Null when the timeout elapses, false when a step threw, true when all steps completed.
        val ok = withTimeoutOrNull(TEARDOWN_TIMEOUT_MS) {
            runCatching {
                AceStreamManager.i("[AceLC] STOP_EVENT_POLLING")
                AceStreamSession.stopEventPolling()

                AceStreamManager.i("[AceLC] STOP_SESSION")
                AceStreamSession.stopCurrentSession()

                AceStreamManager.i("[AceLC] DISCONNECT_ENGINE (settle=${DISCONNECT_SETTLE_MS}ms)")
                val engineClean = AceEngineManager.disconnectAndAwait(DISCONNECT_SETTLE_MS)
                AceStreamManager.i("[AceLC] ENGINE_IDLE ok=$engineClean engineState=${AceEngineManager.state.value}")

                AceStreamManager.i("[AceLC] SESSION_RESET")
                AceStreamSession.reset()
            }.onFailure { AceStreamManager.w("[AceLC] TEARDOWN adım hatası: ${it.javaClass.simpleName}: ${it.message}") }
                .isSuccess
        }

        // Set after the timeout block regardless of outcome, so a hung or throwing step can never
        // leave the state stuck at TEARING_DOWN.
        _state.value = AcePlaybackState.IDLE
        val elapsed = SystemClock.elapsedRealtime() - start
        if (ok == true) {
            AceStreamManager.i("[AceLC] TEARDOWN_COMPLETE durationMs=$elapsed")
        } else {
            // Timed out or a step failed; the state has already been forced to IDLE.
            AceStreamManager.w(
                "[AceLC] TEARDOWN_FAILED (${if (ok == null) "TIMEOUT ${TEARDOWN_TIMEOUT_MS}ms" else "adım hatası"}) " +
                    "→ durum IDLE (kontrollü); durationMs=$elapsed",
            )
        }
    }
}
