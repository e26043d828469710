package com.eltedor.silatvpro.ui.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * GURBeTv açılış görsel sekansını oynatır.
 *
 * Logo, ışık süpürmesi, sloganlar (gecikmeli) ve seçim kartları ayrı coroutine'lerde
 * aynı anda başlatılır; süreler ve gecikmeler `WelcomeRules` sabitlerinden alınır.
 * Tamamlanması ~`WelcomeRules.INTRO_TOTAL_MS` sürer.
 *
 * @param slogans  Slogan `Animatable` listesi (index'e göre gecikmeli tetiklenir).
 * @param logo     Logo scale `Animatable` (→ 1).
 * @param sweep    Işık süpürme `Animatable` (→ 1.5).
 * @param cards    Seçim kartları `Animatable` (→ 1).
 */
internal fun CoroutineScope.launchIntro(
    slogans: List<Animatable<Float, AnimationVector1D>>,
    logo: Animatable<Float, AnimationVector1D>,
    sweep: Animatable<Float, AnimationVector1D>,
    cards: Animatable<Float, AnimationVector1D>,
) {
    // Each animation runs in its own coroutine, so all start together and this returns at once;
    // only the tween delays stagger them.
    launch { animateLogo(logo) }
    launch { animateSweep(sweep) }
    // Slogan i takes SLOGAN_DELAYS_MS[i], so at most three slogans may be passed.
    slogans.forEachIndexed { i, slogan -> launch { animateSlogan(slogan, i) } }
    launch { animateCards(cards) }
}
