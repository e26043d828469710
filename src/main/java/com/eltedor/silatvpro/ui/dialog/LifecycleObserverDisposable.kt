/*
 * Removes the given observer from the owner's lifecycle when the Compose effect is disposed. A
 * null owner makes dispose do nothing.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Kaldırıldığında yaşam döngüsü gözlemcisini çıkarır.
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
    }
}
