/*
 * Draws a live subtitle preview: a 16:9 box, at most 560dp wide, with a dark vertical gradient,
 * hosting a native media3 SubtitleView through AndroidView. The update lambda is remembered per
 * state and sample pair. It styles the view through SubtitleStyleApplier.applyPreview, then sets
 * one cue built from the sample text.
 */
package com.eltedor.silatvpro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.text.Cue
import androidx.media3.ui.SubtitleView

import com.eltedor.silatvpro.ui.theme.SubtitleRules

/**
 * Canlı altyazı önizlemesi. Sabit 16:9 alanda [sample] metnini [state] stiliyle
 * bir [SubtitleView] üzerinde çizer.
 */
@Composable
fun SubtitlePreview(state: SubtitleRules.State, sample: String, modifier: Modifier = Modifier) {
    // The width cap comes before fillMaxWidth, so the box fills narrow parents but stops at 560dp.
    // aspectRatio then derives the height from that width; for example, 560dp wide gives 315dp
    // tall.
    Box(
        modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF546E7A), Color(0xFF263238), Color(0xFF101418)),
                ),
            ),
    ) {
        // state veya sample değişince stil ve cue yeniden uygulanır.
        val applyToView = remember(state, sample) {
            { v: SubtitleView ->
                SubtitleStyleApplier.applyPreview(v, state)
                // The style is applied before the cue is set. The new single-cue list replaces any
                // earlier cue, so only the current sample is drawn.
                v.setCues(listOf(Cue.Builder().setText(sample).build()))
            }
        }
        // Önizleme, oynatıcıdaki ile aynı native SubtitleView ile çizilir.
        AndroidView(
            factory = { ctx -> SubtitleView(ctx) },
            modifier = Modifier.fillMaxSize(),
            update = applyToView,
        )
    }
}
