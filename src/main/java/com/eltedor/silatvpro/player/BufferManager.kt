package com.eltedor.silatvpro.player

import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl

/**
 * Buffering configuration for ExoPlayer.
 *
 * These are millisecond values for ExoPlayer's LoadControl.
 */
object BufferManager {
    const val MIN_BUFFER_MS = 30_000
    const val MAX_BUFFER_MS = 60_000
    const val BUFFER_FOR_PLAYBACK_MS = 2_500
    const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000

    /**
     * The builder rejects these unless both playback-start values are ≤ MIN_BUFFER_MS ≤
     * MAX_BUFFER_MS. Here 2.5 s and 5 s ≤ 30 s ≤ 60 s.
     */
    fun create(): LoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            MIN_BUFFER_MS,
            MAX_BUFFER_MS,
            BUFFER_FOR_PLAYBACK_MS,
            BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
        )
        // Yükleme kararlarında boyut eşiği yerine zaman hedefi önceliklidir.
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()
}
