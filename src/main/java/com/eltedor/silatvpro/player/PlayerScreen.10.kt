/*
 * Draws a full-screen dimmed overlay with a centered panel that lists a player's subtitle choices
 * and passes each click, with onDismiss, to helper actions. Two private row-scoped helpers render
 * an audio option, marking the selected one with a check and the theme's primary color, and a
 * translated cancel label.
 */
package com.eltedor.silatvpro.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t

@Composable
private fun RowScope.audioOptionLabel(option: AudioTrackManager.Option) {
    // A selected option gets a "✓ " prefix, so "English" becomes "✓ English".
    val text = if (option.selected) "✓ ${option.label}" else option.label
    Text(
        text = text,
        color = if (option.selected) MaterialTheme.colorScheme.primary else Color.White
    )
}

@Composable
private fun RowScope.audioCancelLabel(lang: Lang) {
    Text(text = t("cancel", lang))
}

@Composable
fun SubtitleTrackPicker(
    player: ExoPlayer,
    lang: Lang,
    onDismiss: () -> Unit
) {
    // Read once when the picker is first composed
    val disabled = remember { SubtitleManager.isDisabled(player) }
    // remember has no keys, so this list is not rebuilt if the player's tracks change while the
    // picker stays open.
    val options = remember { SubtitleManager.options(player) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .background(Color(0xFF1A1D22), RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = t("subtitles", lang), color = Color.White)
            Spacer(Modifier.height(8.dp))

            // The off entry always comes first, even when options is empty, and its label is built
            // from the disabled snapshot.
            TextButton(
                onClick = {
                    subtitleClearAction(player, onDismiss)
                }
            ) { subtitleDisabledLabel(disabled, lang) }

            // With no options, a small dash stands in for the list.
            if (options.isEmpty()) {
                Text(
                    text = "—",
                    color = Color.White,
                    fontSize = 12.sp
                )
            } else {
                options.forEach { opt ->
                    TextButton(
                        onClick = {
                            subtitleSelectAction(player, opt, onDismiss)
                        }
                    ) { subtitleOptionLabel(opt) }
                }
            }

            Spacer(Modifier.height(8.dp))
            // Done only calls onDismiss and changes no track.
            Button(onClick = onDismiss) { subtitleDoneLabel(lang) }
        }
    }
}
