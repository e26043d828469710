package com.eltedor.silatvpro.ui.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Logo scale animasyonu (→ 1). 400ms, `FastOutSlowInEasing`, gecikme yok
 * (logo anında girer).
 */
internal suspend fun animateLogo(logo: Animatable<Float, AnimationVector1D>) {
    // No delay, so the logo starts at 0ms and reaches 1 at 400ms; animateTo suspends until then.
    logo.animateTo(
        1f,
        tween(WelcomeRules.LOGO_MS, 0, FastOutSlowInEasing),
    )
}
