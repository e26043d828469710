/*
 * Moves the light sweep value to 1.5 in its own coroutine, which launchIntro starts alongside the
 * logo, slogans and cards.
 */
package com.eltedor.silatvpro.ui.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * Işık süpürmesi animasyonu (→ 1.5). 500ms, `LinearEasing`, 150ms gecikmeli
 * (logo'dan sonra süpürme).
 */
internal suspend fun animateSweep(sweep: Animatable<Float, AnimationVector1D>) {
    // Linear easing, finishing 150 + 500 = 650 ms in.
    sweep.animateTo(
        1.5f,
        tween(WelcomeRules.LIGHT_MS, WelcomeRules.LIGHT_DELAY_MS, LinearEasing),
    )
}
