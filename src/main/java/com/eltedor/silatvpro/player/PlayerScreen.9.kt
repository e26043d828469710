/*
 * Draws player overlay pickers in Compose: a modal audio-track list over a dimmed full-screen
 * backdrop, plus row labels for video quality choices. The audio picker reads the track options
 * from the given player, hands the chosen one to the caller, then closes itself through the
 * dismiss callback.
 */
package com.eltedor.silatvpro.player

import androidx.compose.foundation.background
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
import androidx.media3.exoplayer.ExoPlayer
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t

/**
 * Marks the current choice twice, with a leading check and the theme's primary color; every other
 * option stays plain white.
 */
@Composable
private fun RowScope.videoQualityOptionLabel(
    quality: VideoQuality,
    selectedQuality: VideoQuality,
    label: String,
) {
    Text(
        (if (quality == selectedQuality) "✓ $label" else label),
        color = if (quality == selectedQuality) MaterialTheme.colorScheme.primary else Color.White,
    )
}

@Composable
private fun RowScope.videoQualityCancelLabel(lang: Lang) {
    Text(t("cancel", lang))
}

@Composable
fun AudioTrackPicker(player: ExoPlayer, lang: Lang, onSelect: (AudioTrackManager.Option) -> Unit, onDismiss: () -> Unit) {
    // With no keys, remember reads the options once when the picker enters composition, so tracks
    // that change while it stays open are not shown.
    val options = remember { AudioTrackManager.options(player) }
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        Column(Modifier.background(Color(0xFF1A1D22), RoundedCornerShape(8.dp)).padding(16.dp)) {
            Text(t("audio_track", lang), color = Color.White)
            Spacer(Modifier.height(8.dp))
            // An empty list still shows a dash, so the panel is never blank.
            if (options.isEmpty()) Text("—", color = Color.White)
            else options.forEach { option ->
                TextButton(onClick = { onSelect(option); onDismiss() }) { audioTrackOptionLabel(option) }
            }
            Spacer(Modifier.height(8.dp))
            Button(onClick = onDismiss) { audioTrackDismissLabel(lang) }
        }
    }
}
