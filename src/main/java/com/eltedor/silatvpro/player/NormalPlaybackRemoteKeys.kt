package com.eltedor.silatvpro.player

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Her pointer olayında (Initial geçişte, olayı tüketmeden) kontrolleri yeniden gösterir.
 */
private suspend fun AwaitPointerEventScope.awaitRemoteKeys(ui: PlayerUIController) {
    // The Initial pass sees events before children; nothing is consumed, so row taps still arrive.
    val initialPass = PointerEventPass.Initial
    while (true) {
        awaitPointerEvent(initialPass)
        ui.onRemoteKey()
    }
}
