package com.eltedor.silatvpro.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Oynatıcı denetimlerinin görünürlüğünü yöneten basit UI denetleyicisi.
 *
 * @property controlsVisible denetimlerin görünürlüğü
 * @property interactionTick kullanıcı etkileşimine tepki verilmesini sağlayan sayaç
 */
class PlayerUIController {
    var controlsVisible by mutableStateOf(true)
        private set

    /** Kullanıcı etkileşimini yansıtan artan sayaç */
    var interactionTick by mutableStateOf(0)
        private set

    fun show() {
        controlsVisible = true
        // A fresh tick value lets observers restart their countdown even when visibility did not
        // change.
        interactionTick++
    }

    fun hide() {
        // interactionTick is left unchanged.
        controlsVisible = false
    }

    fun keepAlive() {
        // Zaten açıksa sayacı tazele, kapalıysa aç
        if (controlsVisible) interactionTick++ else show()
    }

    /** Bir remote/klavye tuşuna basıldığında — denetimleri aç ve etkileşim sayacını artır */
    fun onRemoteKey() { show() }

    /** Geri tuşu: denetimler gizliyse aç ve true döner, açıksa false döner */
    fun onBack(): Boolean {
        // Returns true only when this call made the controls visible.
        return if (controlsVisible) { false }
        else { show(); true }
    }

    companion object {
        /**
         * Auto-hide delay in milliseconds, 4000 ms = 4 seconds.
         */
        const val AUTO_HIDE_MS = 4000L
    }
}
