package com.eltedor.silatvpro.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Saat 30 sn'de bir yenileniyor.
 */
internal suspend fun tickNowMs(nowMs: MutableState<Long>) {
    // Runs until the calling coroutine is cancelled; delay is where cancellation happens.
    while (true) {
        nowMs.value = System.currentTimeMillis(); delay(30_000)
    }
}
