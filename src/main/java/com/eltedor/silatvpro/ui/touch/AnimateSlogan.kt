package com.eltedor.silatvpro.ui.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Tek slogan animasyonu (→ 1). 250ms, index'e göre gecikmeli
 * (`WelcomeRules.SLOGAN_DELAYS_MS`).
 *
 * @param index Slogan sırası (0,1,2).
 */
internal suspend fun animateSlogan(
    slogan: Animatable<Float, AnimationVector1D>,
    index: Int,
) {
    // index must be below SLOGAN_DELAYS_MS.size (3) or this throws; with no easing given, tween
    // uses FastOutSlowInEasing.
    slogan.animateTo(
        1f,
        tween(
            WelcomeRules.SLOGAN_MS,
            WelcomeRules.SLOGAN_DELAYS_MS[index],
        ),
    )
}
