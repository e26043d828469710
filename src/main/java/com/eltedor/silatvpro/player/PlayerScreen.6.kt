/*
 * Builds the player's channel quick-panel rows and its overlay buttons in Compose. Each
 * quick-panel row keeps its own focus flag, updated by a focus callback, and turns it into a style
 * along with a colour taken from the channel name; that style sets the row's background, padding
 * and text colours. The overlay button uses the same focus-driven approach, choosing its fill,
 * optional ring and font weight from the focus and danger flags.
 */
package com.eltedor.silatvpro.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.focusCardColors
import com.eltedor.silatvpro.ui.components.focusVioletStrong
import com.eltedor.silatvpro.ui.components.tvFocusHighlight

// Quick panel rows are keyed by the channel's stream URL.
internal fun LazyListScope.channelQuickPanelItems(
    list: List<Channel>,
    startIndex: Int,
    onChannelClick: (Channel) -> Unit,
    toneKey: String
) {
    // Lazy-list keys must be unique, so two channels with the same URL in one list cannot both be
    // shown. The absolute row index is startIndex plus the local position; for example, 20 + 3
    // gives 23.
    itemsIndexed(list.distinctBy { it.url }, key = { _, ch -> ch.url }) { i, ch ->
        val realIndex = startIndex + i
        // Each row keeps its own focus flag, and every focus and style decision below reads this
        // flag.
        val focused = remember { mutableStateOf(false) }
        // The secondary label is recomputed only when the group, name, programme title or tvgId
        // changes.
        val secondary = remember(ch.group, ch.name, ch.programTitle, ch.tvgId) {
            EpgNowNext.channelSecondaryLabel(ch)
        }
        val accent = remember(ch.name) { ChannelIdentityColor.forChannel(ch.name) }
        // The style is rebuilt whenever focus flips. rowHighlight is always false here, so only
        // focus and the accent shape the style.
        val qp = remember(focused.value, realIndex, ch.url, accent) {
            channelQuickPanelListItemStyle(
                focused = focused.value,
                channelAccent = accent,
                rowHighlight = false
            )
        }
        // clip comes before the background and shell modifiers so their fills take the rounded
        // shape. The focus and selection modifiers are attached before clickable.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 1.dp)
                .clip(RoundedCornerShape(10.dp))
                .channelListRowFocusable(
                    index = realIndex,
                    isFocused = focused.value,
                    channelUrl = ch.url,
                    scope = channelListGroupScope(ch.group),
                    onFocus = { focused.value = it.isFocused }
                )
                .channelListRowSelectable(
                    row = ch,
                    categoryName = ch.group,
                    listToneKey = toneKey
                )
                .then(
                    if (qp.headerLine) {
                        // When the style reports headerLine, the row gets the focused-card
                        // container colour behind it.
                        Modifier.background(focusCardColors.focusedContainerColor)
                    } else {
                        Modifier
                    }
                )
                .then(qp.listShellModifier)
                .padding(qp.listRowPaddingModifier)
                .clickable { onChannelClick(ch) }
        ) {
            // Names are limited to one line so that row heights stay uniform.
            ChannelLiveRowContent(
                name = ch.name,
                scheduleLine = secondary,
                maxNameLines = 1,
                focused = focused.value,
                showChannelAccent = qp.showChannelAccent,
                primaryTextColor = qp.primaryTextColor,
                secondaryTextColor = qp.secondaryTextColor
            )
        }
    }
}
