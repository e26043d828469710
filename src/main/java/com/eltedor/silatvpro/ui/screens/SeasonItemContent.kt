/*
 * Draws one season button from a list of season numbers and lets it be picked. Clicking writes
 * that number into the shared selectedSeason state. Every button compares its own number with that
 * state to choose its colors, so one selection recolors the whole row. Each item keeps its own
 * remembered focus flag. Both the highlight, scaled by 1.07f, and the bold label read that flag.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.ui.components.tvFocusHighlight

private class SeasonItemContent(
    private val items: List<Int>,
    private val seasonShape: RoundedCornerShape,
    private val selectedSeason: MutableState<Int>,
    private val lang: Lang,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items; the number, not the index, is what gets stored and
        // compared.
        val season = items.get(index = index)
        // Remembered per item, so focus survives recomposition and starts unfocused.
        val seasonFocused = remember { mutableStateOf<Boolean>(value = false) }
        val onClick: () -> Unit = { selectedSeason.value = season }
        // The focus callback feeds both tvFocusHighlight and the label weight.
        val modifier = Modifier
            .heightIn(min = 44.dp)
            .padding(end = 8.dp)
            .onFocusChanged { seasonFocused.value = it.isFocused }
        val focusModifier =
            modifier.tvFocusHighlight(
                seasonFocused.value,
                seasonShape,
                1.07f
            )
        // The selected season is drawn with the primary color
        val buttonColors =
            if (selectedSeason.value == season) ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary
            ) else ButtonDefaults.buttonColors()
        Button(
            onClick = onClick,
            modifier = focusModifier,
            shape = seasonShape,
            colors = buttonColors,
            contentPadding = PaddingValues(
                horizontal = 18.dp,
                vertical = 7.dp
            )
        ) {
            // For season 2 the label is the translated "season" word, a space, then "2".
            Text(
                text = "${t("season", lang)} $season",
                fontWeight = if (seasonFocused.value) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
