/*
 * Draws the row at index i of items in a lazy channel list: a logo, a gap and the channel name,
 * highlighted while the row has focus. A per-row boolean state is written by ChannelFocusListener
 * and read for the background, text colour and font weight, so a focus change recomposes only that
 * row. A pick reaches onPick in two ways: a click, or ChannelKeyHandler on the centre or Enter
 * keys. Both capture the same channel.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.AutoLogo

private class ChannelItemContent(
    private val items: List<Channel>,
    private val channels: List<Channel>,
    private val first: FocusRequester,
    private val onPick: (Channel) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, or the list lookup throws.
        val ch = items[i]
        // Remembered per row across recompositions and false until the focus callback first runs.
        val isFoc = remember { mutableStateOf(false) }
        // channels.first() throws on an empty list, so channels must hold at least one entry
        // whenever a row is drawn. The match is by url, so any item whose url equals the first
        // one's also gets the requester.
        val itemMod = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (isFoc.value) MaterialTheme.colorScheme.primary
                else Color(0x14FFFFFF)
            )
            .then(
                // Only the first channel of the list takes the initial focus.
                if (ch.url == channels.first().url)
                    Modifier.focusRequester(first)
                else Modifier
            )
            .onFocusChanged(remember { ChannelFocusListener(isFoc) })
            .onKeyEvent(remember(onPick, ch) { ChannelKeyHandler(onPick, ch) })

        // Keyed on onPick and ch like the key handler, so the click lambda is rebuilt only when
        // one of them changes.
        val pick = remember(onPick, ch) { { onPick(ch) } }

        Row(
            itemMod.clickable(onClick = pick).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AutoLogo(ch.name, ch.logo, 30.dp)
            Spacer(Modifier.width(12.dp))
            // maxLines = 1 keeps a long name to a single line.
            Text(
                ch.name,
                color = if (isFoc.value) Color.White
                else MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = if (isFoc.value) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
