/*
 * Supplies the subtitle picker. The two actions apply the choice through SubtitleManager before
 * calling the caller's close callback. The RowScope labels put a check mark before the active
 * entry and tint it with the theme's primary color, leaving the others white. The setters write
 * straight into Compose MutableState holders, so anything reading them recomposes.
 */
package com.eltedor.silatvpro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel

// This part holds the subtitle picker's callbacks and labels, and the small
// helpers that set state.

// Turns subtitles off, then closes the picker.
internal fun disableSubtitles(player: ExoPlayer, onClose: () -> Unit) {
    SubtitleManager.disable(player)
    onClose()
}

// Selects the given subtitle track, then closes the picker.
internal fun selectSubtitle(player: ExoPlayer, option: SubtitleManager.Option, onClose: () -> Unit) {
    SubtitleManager.select(player, option)
    onClose()
}

@Composable
internal fun RowScope.subtitlesOffLabel(enabled: Boolean, lang: Lang) {
    var label = t("subtitles_off", lang)
    if (enabled) {
        // Only an active off choice gets the check mark, and the same flag picks the color below.
        label = "\u2713 $label"
    }
    Text(label, color = if (enabled) MaterialTheme.colorScheme.primary else Color.White)
}

@Composable
internal fun RowScope.subtitleOptionLabel(option: SubtitleManager.Option) {
    // Follows the same rule as subtitlesOffLabel, but the active state comes from the option's own
    // selected flag.
    val label = if (option.selected) "\u2713 " + option.label else option.label
    Text(label, color = if (option.selected) MaterialTheme.colorScheme.primary else Color.White)
}

@Composable
internal fun RowScope.cancelLabel(lang: Lang) {
    Text(t("cancel", lang))
}

private fun setSelectedChannel(state: MutableState<Channel?>, channel: Channel?) {
    // Passing null clears the selection, and writing value makes readers of this state recompose.
    state.value = channel
}

private fun setPlayerView(state: MutableState<PlayerView?>, view: PlayerView?) {
    state.value = view
}

internal fun setCurrentPosterUrl(state: MutableState<String>, url: String) {
    state.value = url
}
