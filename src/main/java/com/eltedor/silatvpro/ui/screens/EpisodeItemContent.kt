package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel

class EpisodeItemContent(
    private val items: List<Pair<String, Channel>>,
    private val lang: Lang,
    private val onEpisode: (Channel) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 track scope: 0x4 changed, 0x2 same; only checked when the caller left them
        // zero.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 track index: 0x20 changed, 0x10 same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skipped only when dirty masked with 0x93 equals 0x92; 0x12, for example, still runs.
        if (composer.shouldExecute(!((dirty and 0x93) == 0x92), dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val episode = items[index]
            composer.startReplaceGroup(-922354539)
            sourceInformation(composer, "C*502@26423L17,502@26389L51:PlatformsScreen.kt#7rblt9")
            // Only the Channel is used; the String half of the pair is ignored here.
            val channel = episode.second
            // Reuse the remembered click handler unless the callback or episode changed
            sourceInformationMarkerStart(composer, -1830867636, "CC(remember):PlatformsScreen.kt#9igjgp")
            // Plain or evaluates both changed() calls so slot reads stay aligned.
            val invalid = composer.changed(onEpisode) or composer.changed(channel)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = EpisodeCardClick(onEpisode, channel)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            EpisodeCard(
                episode = channel,
                lang = lang,
                onClick = onClick,
                composer,
                0x0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the previous output when inputs are unchanged.
            composer.skipToGroupEnd()
        }
    }
}
