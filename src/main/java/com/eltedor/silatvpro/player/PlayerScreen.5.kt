/*
 * Private Compose pieces and thin action helpers for the player screen: text labels for playback
 * buttons, a side channel panel, and wrappers that forward to PlaybackController or reset a
 * MutableState flag. The panel reads the current channel and index from shared MutableState
 * holders and, on a pick, zaps through zapTo and then hides itself by clearing the visibility
 * state. Switching back to the current channel sets the live-edge flag, reloads the URL and then
 * calls keepAlive on the UI controller.
 */
package com.eltedor.silatvpro.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel

// Declared elsewhere in the player screen and used here:
//   fun zapTo(currentChannelState: MutableState<Channel>, flagState: MutableState<Boolean>, channel: Channel)
//   fun channelListItems(channels: List<Channel>, selectedIndex: Int, onSelect: (Int) -> Unit, currentUrl: String, scope: LazyListScope)

@Composable
private fun RowScope.playbackButtonText(text: String) {
    Text(
        text = text,
        color = Color.White,
        fontSize = 12.sp
    )
}

/**
 * Reloads whatever channel currentChannelState holds at call time, not a channel captured earlier;
 * the live-edge flag is set before switchTo is called, and keepAlive runs last.
 */
private fun switchToCurrentChannel(
    playbackController: PlaybackController,
    playerUiController: PlayerUIController,
    isLiveEdgeState: androidx.compose.runtime.MutableState<Boolean>,
    currentChannelState: androidx.compose.runtime.MutableState<Channel>
) {
    isLiveEdgeState.value = true
    playbackController.switchTo(currentChannelState.value.url)
    playerUiController.keepAlive()
}

@Composable
private fun RowScope.backToLiveLabel(lang: Lang) {
    // The label text comes from the localized "back_to_live" key for the given language.
    Text(
        text = t("back_to_live", lang),
        color = Color(0xFFFF6B6B),
        fontSize = 12.sp
    )
}

@Composable
private fun AnimatedVisibilityScope.channelPanelContent(
    channels: List<Channel>,
    lang: Lang,
    currentChannelState: androidx.compose.runtime.MutableState<Channel>,
    zapFlagState: androidx.compose.runtime.MutableState<Boolean>,
    isChannelListVisibleState: androidx.compose.runtime.MutableState<Boolean>,
    currentChannelIndexState: androidx.compose.runtime.MutableState<Int>
) {
    ChannelQuickPanel(
        channels = channels,
        selectedIndex = currentChannelIndexState.value,
        currentUrl = currentChannelState.value.url,
        lang = lang,
        onSelect = { index ->
            channels.getOrNull(index)?.let {
                // getOrNull skips the zap when the index is out of range, e.g. index 5 with 3
                // channels, yet the visibility flag is still cleared afterwards, so the panel
                // closes either way.
                zapTo(currentChannelState, zapFlagState, it)
            }
            isChannelListVisibleState.value = false
        }
    )
}

private fun retryPlayback(playbackController: PlaybackController) {
    // Delegates to the controller's retry with no extra state changes.
    playbackController.retry()
}

/**
 * Takes a URL-based zap callback, unlike the state-based zapTo, and passes it only the channel's
 * url.
 */
private fun zapToUrl(
    zapTo: (String) -> Unit,
    channel: Channel
) {
    zapTo(channel.url)
}

private fun selectAudioTrack(
    playbackController: PlaybackController,
    option: AudioTrackManager.Option
) {
    // Delegates the chosen AudioTrackManager.Option to the controller unchanged.
    playbackController.selectAudioTrack(option)
}

/**
 * This and the next two helpers each only set the passed flag to false; they differ in name alone.
 */
private fun clearOverlayFlag38(flagState: androidx.compose.runtime.MutableState<Boolean>) {
    flagState.value = false
}

private fun clearOverlayFlag41(flagState: androidx.compose.runtime.MutableState<Boolean>) {
    flagState.value = false
}

private fun clearOverlayFlag44(flagState: androidx.compose.runtime.MutableState<Boolean>) {
    flagState.value = false
}

@Composable
private fun ChannelQuickPanel(
    channels: List<Channel>,
    selectedIndex: Int,
    currentUrl: String,
    lang: Lang,
    onSelect: (Int) -> Unit
) {
    // The list state survives recomposition, so scroll position is kept while the panel stays
    // shown.
    val listState = rememberLazyListState()
    // Keep the selected channel in view whenever the selection changes.
    LaunchedEffect(selectedIndex) {
        // The range check stops a scroll to a missing item: with an empty list, or selectedIndex
        // -1, nothing scrolls.
        if (selectedIndex in channels.indices) listState.scrollToItem(selectedIndex)
    }
    // A fixed 320 dp wide, full-height panel, with its title at the top and the list below.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(320.dp)
            .background(Color(0xF0101216))
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "📋 ${t("channel_list", lang)}",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // weight(1f) gives the list the height left under the title, so only the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState
        ) {
            // Passing this hands the LazyColumn's scope to channelListItems, so its items are
            // added to this list.
            channelListItems(
                channels = channels,
                selectedIndex = selectedIndex,
                onSelect = onSelect,
                currentUrl = currentUrl,
                scope = this
            )
        }
    }
}
