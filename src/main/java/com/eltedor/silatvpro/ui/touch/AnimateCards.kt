/*
 * Moves the selection cards' entry value to 1 in its own coroutine, which launchIntro starts
 * alongside the logo, sweep and slogans.
 */
package com.eltedor.silatvpro.ui.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Seçim kartları giriş animasyonu (→ 1). 300ms, `FastOutSlowInEasing`, 350ms
 * gecikmeli.
 */
internal suspend fun animateCards(cards: Animatable<Float, AnimationVector1D>) {
    // Ends at 350 + 300 = 650 ms, tying the sweep as the latest finish in INTRO_TOTAL_MS.
    cards.animateTo(
        1f,
        tween(
            WelcomeRules.CARDS_MS,
            WelcomeRules.CARDS_DELAY_MS,
            FastOutSlowInEasing,
        ),
    )
}
