/*
 * Renders a series' episode panel as a Compose column: a bold title, then content chosen by the
 * EpisodeState variant (a small spinner while loading, the error message in the error color, or
 * one play button per loaded episode with its license URL), and a close button at the bottom in
 * every state. Tapping an episode passes that SourceItem to onPlay, and the close button calls
 * onClose. The caller owns the state and must supply a new EpisodeState to change what is shown.
 * Every label picks Turkish or English through episodeLbl.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.provider.SourceItem
import com.eltedor.silatvpro.ui.components.TvActionButton

/**
 * Shows the episode list state of a series and lets the user play an episode
 * or close the list.
 */
@Composable
fun EpisodeSection(
    lang: Lang,
    state: EpisodeState,
    onPlay: (SourceItem) -> Unit,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The title is read from the state before branching, so it shows for loading, error and
        // loaded alike.
        Text("📺 ${state.seriesTitle}", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        when (state) {
            is EpisodeState.Loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text(episodeLbl(lang, "Bölümler yükleniyor…", "Loading episodes…"), fontSize = 12.sp)
            }
            is EpisodeState.Error -> Text(
                state.message, color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
            )
            is EpisodeState.Loaded -> {
                // The exclusion note appears only when some episodes were dropped; with a count of
                // zero nothing extra is drawn.
                if (state.excluded > 0) {
                    Text(
                        episodeLbl(lang,
                            "${state.excluded} bölüm kullanım izni doğrulanamadığı için listelenmedi.",
                            "${state.excluded} episode(s) were not listed because their usage license could not be verified."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp,
                    )
                }
                state.episodes.forEach { ep ->
                    val label = buildString {
                        // Example: season 2, episode 5, title "Pilot" gives "S2E5 • Pilot"; with
                        // both numbers null the builder is empty, so no separator is added and the
                        // label is just "Pilot".
                        ep.season?.let { append("S$it") }
                        ep.episode?.let { append("E$it") }
                        if (isNotEmpty()) append(" • ")
                        append(ep.title)
                    }
                    TvActionButton(
                        "▶ $label",
                        onClick = { onPlay(ep) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        episodeLbl(lang, "Lisans: ", "License: ") +
                            ep.licenseUrl.removePrefix("https://").removePrefix("http://"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(2.dp))
        TvActionButton(
            episodeLbl(lang, "Bölüm listesini kapat", "Close episode list"),
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Any language other than Lang.TR gets the English text.
 */
private fun episodeLbl(lang: Lang, tr: String, en: String) = if (lang == Lang.TR) tr else en
