package com.eltedor.silatvpro.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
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
import java.util.Locale

/**
 * Shows the localized "cancel" label by looking up the "cancel" key through t for the given
 * language.
 */
@Composable
private fun playerMessageBoxCancelLabel(lang: Lang) {
    Text(t("cancel", lang))
}

/**
 * Turkish display name for a language code, first letter capitalised.
 * Falls back to the code itself when no distinct name is known.
 */
fun friendlyLanguageName(code: String?): String {
    if (code.isNullOrBlank()) return "\u2014"
    try {
        // The language name is rendered in Turkish. For an unknown code such as "xx", Java returns
        // the code itself, so the check below fails and the raw code is returned.
        val name = Locale(code).getDisplayLanguage(Locale("tr"))
        if (name.isNotBlank() && !name.equals(code, ignoreCase = true)) {
            return name.replaceFirstChar { c -> c.uppercase() }
        }
    } catch (_: Exception) { }
    // Reached when no distinct name was found or when building the Locale threw an exception.
    return code
}

@Composable
fun VideoQualityPicker(
    player: ExoPlayer,
    controller: PlaybackController,
    lang: Lang,
    onDismiss: () -> Unit,
) {
    // The current preference is read once per composition and is only used to mark the selected
    // row with a check mark.
    val active = VideoQualityManager.preference
    // remember has no keys, so the option list is built once while the picker stays composed.
    // Track changes during that time do not refresh it.
    val options = remember { VideoQualityManager.availableOptions(player) }
    // A full-screen, mostly opaque scrim covers the video so the centered panel stands out.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .background(Color(0xFF1A1D22), RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "\u2699\ufe0f " + if (lang == Lang.TR) "Kalite" else "Quality",
                color = Color.White,
            )
            Spacer(modifier = Modifier.height(8.dp))
            options.forEach { opt ->
                val label = when (opt) {
                    VideoQuality.AUTO ->
                        if (lang == Lang.TR) "Otomatik (Önerilen)" else "Auto (Recommended)"
                    VideoQuality.SOURCE -> if (lang == Lang.TR) "Kaynak" else "Source"
                    else -> "${opt.maxHeight}p"
                }
                // The choice is applied to the controller first, and then the picker closes.
                TextButton(onClick = {
                    controller.setVideoQuality(opt)
                    onDismiss()
                }) {
                    Text(label)
                    if (opt == active) Text(" ✓")
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Cancel closes the picker and leaves the quality setting as it was.
            Button(onClick = onDismiss) { Text(t("cancel", lang)) }
        }
    }
}
