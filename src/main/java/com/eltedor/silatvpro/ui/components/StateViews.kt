/*
 * Draws the two placeholder views used in place of list content: an empty view with an optional
 * large symbol, a bold title and a secondary message, and a loading view with a spinner and
 * optional text below it. Both are full-width columns that centre their children horizontally and
 * use theme spacing, so they sit in the middle of the area they replace.
 */
package com.eltedor.silatvpro.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.eltedor.silatvpro.ui.theme.Dimens

/**
 * Boş liste görünümü: büyük bir simge, kalın başlık ve açıklama.
 * [emoji] is [icon] and [message] is [subtitle] under the names some callers use; blank parts are
 * left out.
 */
@Composable
fun EmptyState(
    icon: String = "",
    title: String = "",
    subtitle: String = "",
    emoji: String = icon,
    message: String = subtitle,
) {
    // The alias parameters are resolved before this point: emoji defaults to icon and message to
    // subtitle only when the caller leaves them out, so a caller that passes both icon and emoji
    // sees emoji.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.spaceXxl, horizontal = Dimens.spaceLg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceSm),
    ) {
        // Blank checks treat whitespace-only text the same as an omitted part, so EmptyState()
        // with no arguments draws only the padded, empty column.
        if (emoji.isNotBlank()) Text(emoji, fontSize = 44.sp)
        if (title.isNotBlank()) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
        if (message.isNotBlank()) {
            Text(
                message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Yükleniyor göstergesi; mesaj verilirse altında gösterilir. */
@Composable
fun LoadingState(message: String? = null) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.spaceXxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        // isNullOrBlank covers the null default as well as empty or whitespace text, so only a
        // real message adds a line under the spinner.
        if (!message.isNullOrBlank()) {
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        }
    }
}
