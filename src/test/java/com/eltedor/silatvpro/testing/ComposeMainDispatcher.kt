package com.eltedor.silatvpro.testing

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor

/**
 * Compose's main dispatcher is made once per JVM, while Robolectric drops the main looper's messages
 * and frames after each test: work an earlier test left posted is lost, and the dispatcher then waits
 * for it for good (no recomposition, no launched coroutine). [free] clears its "already scheduled"
 * flags and runs what it holds; call it before a test shows Compose content.
 */
object ComposeMainDispatcher {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    private fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    val frames = field("dispatchCallback").get(dispatcher) as Choreographer.FrameCallback

    fun free() {
        synchronized(field("lock").get(dispatcher)) {
            field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        }
        (frames as Runnable).run()
    }
}
