package com.eltedor.silatvpro.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Efekt bırakılınca: yaşam döngüsü gözlemcisini kaldır, izleme kaydını yaz,
 * oynatıcıyı serbest bırak.
 */
internal class NormalPlaybackDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: PlaybackController,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is detached first so no further lifecycle callbacks arrive during teardown;
        // history is written before release().
        lifecycleOwner.lifecycle.removeObserver(observer)
        controller.recordHistory()
        controller.release()
    }
}
