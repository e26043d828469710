package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.theme.Dimens

// Folds Turkish letters to their ASCII base and lowercases the rest, for search matching.
private fun String.platformSearchNormalize(): String =
    buildString(length) {
        // Each input char yields exactly one output char, so the capacity of length is exact; for
        // example, "Çay Işığı" becomes "cay isigi".
        for (ch in this@platformSearchNormalize) {
            append(
                when (ch) {
                    'İ', 'I', 'ı' -> 'i'
                    'Ğ', 'ğ' -> 'g'
                    'Ü', 'ü' -> 'u'
                    'Ş', 'ş' -> 's'
                    'Ö', 'ö' -> 'o'
                    'Ç', 'ç' -> 'c'
                    else -> ch.lowercaseChar()
                },
            )
        }
    }

/**
 * Every language other than TR falls back to English.
 */
private fun platformSearchHint(lang: Lang): String = when (lang) {
    Lang.TR -> "Platform içinde ara..."
    else -> "Search in platform..."
}

@Composable
private fun PlatformSearchBar(query: String, onQueryChange: (String) -> Unit, lang: Lang) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    // The clear button below passes focusedScale 1.07f, while this full-width bar passes 1f.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Dimens.spaceSm, bottom = Dimens.spaceSm)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape, focusedScale = 1f)
            .clip(shape)
            .border(
                if (focused) Dimens.focusBorderWidth else 1.dp,
                Color.White.copy(alpha = if (focused) 0.82f else 0.16f),
                shape,
            )
            .background(Color(0xFF12141A))
            .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceMd),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔍", fontSize = 16.sp)
        Spacer(Modifier.width(Dimens.spaceSm))
        // The weight gives the field all remaining width so the clear button stays at the end, and
        // the Box layers the hint over the field.
        Box(modifier = Modifier.weight(1f)) {
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The hint is drawn only over an empty field and is never part of the query value.
            if (query.isEmpty()) {
                Text(platformSearchHint(lang), color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp, maxLines = 1)
            }
        }
        if (query.isNotEmpty()) {
            // This flag is remembered inside the if, so it is dropped when the query empties and
            // starts as false when the clear button returns.
            var clearFocused by remember { mutableStateOf(false) }
            val clearShape = RoundedCornerShape(Dimens.radiusPill)
            Spacer(Modifier.width(Dimens.spaceSm))
            Text(
                "✕",
                modifier = Modifier
                    .onFocusChanged { clearFocused = it.isFocused }
                    .tvFocusHighlight(clearFocused, clearShape, focusedScale = 1.07f)
                    .clip(clearShape)
                    .clickable { onQueryChange("") }
                    .padding(Dimens.spaceXs),
                color = if (clearFocused) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = 16.sp,
            )
        }
    }
}
