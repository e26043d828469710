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
import com.eltedor.silatvpro.model.Series

class SeriesItemContent(
    private val items: List<Int>,
    private val series: Series,
    private val expandedSeason: Int?,
    private val lang: Lang,
    private val onSeasonToggle: (Int) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 track scope; when the caller left them zero, compare it here: 0x4 means
        // changed, 0x2 means same.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for index: 0x20 changed, 0x10 same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when dirty masked with 0x93 equals 0x92, e.g. 0x92 skips while
        // 0x12 runs.
        if (composer.shouldExecute(!((dirty and 0x93) == 0x92), dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // items holds season numbers, so index is a position and the value is the season
            // itself.
            val season = items[index]
            composer.startReplaceGroup(-1550496813)
            sourceInformation(composer, "CN(s)*488@25783L21,483@25519L311:PlatformsScreen.kt#7rblt9")
            // A season missing from the map shows zero episodes instead of failing.
            val episodes = series.seasons[season]
            val episodeCount = episodes?.size ?: 0
            // Reuse the remembered click handler unless the callback or season changed
            sourceInformationMarkerStart(composer, -1851123186, "CC(remember):PlatformsScreen.kt#9igjgp")
            // The non-short-circuit or makes both changed() calls always run, keeping the
            // composer's slot reads in step.
            val invalid = composer.changed(onSeasonToggle) or composer.changed(season)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing was stored yet, as on first composition.
            if (invalid || remembered == Composer.Empty) {
                remembered = SeasonChipClick(onSeasonToggle, season)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            SeasonChip(
                season = season,
                episodeCount = episodeCount,
                isExpanded = expandedSeason == season,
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
            // Nothing relevant changed, so the earlier output is kept.
            composer.skipToGroupEnd()
        }
    }
}
