package com.eltedor.silatvpro.ui.dialog

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

/**
 * Kaldırıldığında pencerenin orijinal callback'ini geri yükler.
 */
internal class WindowCallbackDisposable(
    private val window: Window?,
    private val originalCallback: Window.Callback?,
) : DisposableEffectResult {
    override fun dispose() {
        // Orijinal callback'i geri ver.
        window?.let { w -> originalCallback?.let { w.callback = it } }
    }
}
