/*
 * Renders one episode row for a lazy list. It reads the channel at the given index and keeps the
 * row's focus flag in remembered state. That flag picks the text color, font weight, focus
 * highlight and background fill. Clicking the row passes that episode's channel to the selection
 * callback.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.tvFocusHighlight

/**
 * Instances serve as the item content lambda, so each row is composed by calling invoke with its
 * index.
 */
private class SeriesDetailEpisodeItem(
    private val items: List<Pair<Any?, Channel>>,
    private val onEpisodeSelected: (Channel) -> Unit,
    private val epShape: RoundedCornerShape,
    private val lang: Lang
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Only the channel half of the pair is used, and an index outside items throws.
        val (_, ep) = items[index]
        // Starts unfocused and survives recomposition of this row; only the focus callback below
        // writes it.
        val focusState = remember { mutableStateOf(false) }
        val focused by focusState
        val textColor = if (focused) Color.White else MaterialTheme.colorScheme.onSurface

        // The first padding sits outside the background and leaves a gap between rows, while the
        // last one pads inside the filled shape. Focus is observed before clickable so the flag
        // follows the clickable's focus.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .onFocusChanged { focusState.value = it.isFocused }
                .clickable { onEpisodeSelected(ep) }
                .tvFocusHighlight(focused, epShape, 1.05f, Color.White)
                .background(
                    if (focused) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                    },
                    epShape
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
                    // A null episode number is shown as "-" after the label.
                    val episode = ep.episode
                    Text(
                        text = "${t("episode", lang)} ${episode ?: "-"}",
                        color = textColor,
                        fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal
                    )
                    // The name is cut to one line and dimmed to 85% alpha unless the row is
                    // focused.
                    Text(
                        ep.name,
                        color = textColor.copy(alpha = if (focused) 1f else 0.85f),
                        maxLines = 1
                    )
        }
    }
}
