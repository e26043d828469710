/*
 * Maps SubtitleRules.State onto media3. applyStyle and applyPreview set colours, edge, typeface,
 * size and bottom padding on a SubtitleView, and applyLanguage rewrites a Player's text-track
 * selection. Each entry point catches exceptions and returns quietly, so callers get no error
 * signal.
 */
package com.eltedor.silatvpro.ui.components

import android.graphics.Color
import android.graphics.Typeface

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView

import com.eltedor.silatvpro.ui.theme.SubtitleRules
import com.eltedor.silatvpro.ui.theme.SubtitleRules.Edge
import com.eltedor.silatvpro.ui.theme.SubtitleRules.Language
import com.eltedor.silatvpro.ui.theme.SubtitleRules.State

/**
 * Altyazı stilini ve dil seçimini oynatıcıya ve önizlemedeki
 * SubtitleView'a uygular. Hatalar sessizce yok sayılır.
 */
internal object SubtitleStyleApplier {
    // UI karşılığı (Edge) → media3 kenar sabiti.
    fun edgeType(e: Edge): Int = when (e) {
        Edge.NONE -> CaptionStyleCompat.EDGE_TYPE_NONE
        Edge.OUTLINE -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
        Edge.DROP_SHADOW -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
        Edge.RAISED -> CaptionStyleCompat.EDGE_TYPE_RAISED
        Edge.DEPRESSED -> CaptionStyleCompat.EDGE_TYPE_DEPRESSED
    }

    fun applyStyle(view: SubtitleView?, s: State) {
        // A null view, or a State without customStyle, leaves the view's current style untouched
        // rather than resetting it.
        if (view == null || !s.customStyle) return
        try {
            applyCustom(view, s)
        } catch (e: Exception) {
        }
    }

    private fun applyCustom(view: SubtitleView, s: State) {
        view.setApplyEmbeddedStyles(false) // altyazıya gömülü stiller yok sayılır
        // The arguments are foreground, background, window colour, edge type, edge colour and
        // typeface. The window is fixed transparent, and the background is computed by
        // SubtitleRules.backgroundArgb from the whole state.
        view.setStyle(
            CaptionStyleCompat(
                s.textArgb.toInt(),
                SubtitleRules.backgroundArgb(s).toInt(),
                Color.TRANSPARENT,
                edgeType(s.edge),
                s.edgeArgb.toInt(),
                if (s.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT,
            ),
        )
        view.setFractionalTextSize(s.size.fraction)
        view.setBottomPaddingFraction(s.position.bottomPaddingFraction)
    }

    fun applyPreview(view: SubtitleView, s: State) {
        try {
            // With customStyle set, the preview takes the same path as the player. Otherwise
            // embedded styles are switched back on, because an earlier custom pass turned them
            // off.
            if (s.customStyle) return applyCustom(view, s)
            // Varsayılan stil: gömülü stiller ve kullanıcının sistem altyazı ayarları kullanılır.
            view.setApplyEmbeddedStyles(true)
            view.setUserDefaultStyle()
            view.setUserDefaultTextSize()
            view.setBottomPaddingFraction(0.08f)
        } catch (e: Exception) {
        }
    }

    // Dil seçimi — tercih edilen altyazı dilini ayarlar ya da altyazıyı kapatır.
    // Çalan oynatıcının trackSelectionParameters'ı anında güncellenir.
    fun applyLanguage(player: Player, s: State) {
        // If reading the current parameters throws, nothing is changed.
        val b = try {
            player.trackSelectionParameters.buildUpon()
        } catch (e: Exception) {
            return
        }
        val p = when (s.language) {
            // AUTO returns before building, so an earlier OFF or language preference stays in
            // place.
            Language.AUTO -> return // zaten varsayılan davranış
            Language.OFF -> b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            Language.ORIGINAL ->
                b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setPreferredTextLanguage(null as String?)
                    .setSelectUndeterminedTextLanguage(false)
            Language.TR, Language.EN ->
                b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setPreferredTextLanguage(s.language.code)
                    .setSelectUndeterminedTextLanguage(false)
        }
        try {
            // The rebuilt parameters replace the player's current ones; a rejection is ignored.
            player.trackSelectionParameters = p.build()
        } catch (e: Exception) {
        }
    }
}
