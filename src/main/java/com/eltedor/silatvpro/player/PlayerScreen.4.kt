/*
 * Builds the player overlay's control helpers and the catch-up rewind bar on top of shared Compose
 * `MutableState` holders and a `PlayerUIController`. Each helper changes one piece of state and
 * then either calls `keepAlive` to keep the overlay up or `hide` to dismiss it. `rewindContent`
 * reads the current channel's catch-up window to decide which rewind offsets to show. It hands a
 * chosen offset to `CatchupHelper.buildUrl` and passes the resulting URL to
 * `PlaybackController.switchTo`.
 */
package com.eltedor.silatvpro.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eltedor.silatvpro.data.CatchupHelper
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel

private fun longValue(state: MutableState<Long>): Long = state.value

/**
 * Writing the state's value makes any composable that reads it recompose.
 */
internal fun setLongValue(state: MutableState<Long>, value: Long) {
    state.value = value
}

// Keeps the overlay visible while any of its controls holds focus.
internal fun onControlsFocusChanged(uiController: PlayerUIController, focusState: FocusState) {
    // Only gaining or keeping focus calls `keepAlive`, and losing focus leaves the controller
    // untouched.
    if (focusState.hasFocus) {
        uiController.keepAlive()
    }
}

// Switches the overlay visibility between 0 and 4.
internal fun toggleOverlayVisibility(uiController: PlayerUIController, state: MutableState<Int>) {
    // Any value other than 0 becomes 0, and only 0 becomes 4, so the toggle settles on these two
    // values even if the state started elsewhere.
    setNormalPlaybackOverlayVisibility(state, if (normalPlaybackOverlayVisibility(state) == 0) 4 else 0)
    uiController.keepAlive()
}

/**
 * Each open-menu helper sets just its own flag and does not close the other menus.
 */
internal fun openFirstMenu(uiController: PlayerUIController, state: MutableState<Boolean>) {
    setFirstMenuOpen(state, true)
    uiController.keepAlive()
}

internal fun openSecondMenu(uiController: PlayerUIController, state: MutableState<Boolean>) {
    setSecondMenuOpen(state, true)
    uiController.keepAlive()
}

internal fun openThirdMenu(uiController: PlayerUIController, state: MutableState<Boolean>) {
    setThirdMenuOpen(state, true)
    uiController.keepAlive()
}

// Opens the channel picker with the current channel preselected (first entry if it is not in the list).
internal fun openChannelPicker(
    channels: List<Channel>,
    uiController: PlayerUIController,
    channelState: MutableState<Channel>,
    selectedIndexState: MutableState<Int>,
    pickerState: MutableState<Boolean>
) {
    // Channels are matched by URL, so the first entry with a duplicate URL wins. When nothing
    // matches, `indexOfFirst` gives -1, which `coerceAtLeast` turns into 0.
    val index = channels.indexOfFirst { it.url == normalPlaybackChannel(channelState).url }
    setSelectedChannelIndex(selectedIndexState, index.coerceAtLeast(0))
    setChannelPickerOpen(pickerState, true)
    // The picker is shown in place of the overlay, so the controller is hidden here rather than
    // kept alive.
    uiController.hide()
}

@Composable
internal fun AnimatedVisibilityScope.rewindContent(
    channelState: MutableState<Channel>,
    rewindState: MutableState<Boolean>,
    playbackController: PlaybackController,
    uiController: PlayerUIController,
    lang: Lang
) {
    // Each pair holds an offset in minutes and the label shown on its button as-is.
    val presets = listOf(30 to "-30dk", 60 to "-1sa", 120 to "-2sa", 180 to "-3sa")
    // Days are converted at 1440 minutes each, and a null window counts as 0. For example, 2 days
    // gives 2880, so the extended list keeps 360, 720, 1440 and 2880 and drops 4320 and 10080.
    val totalMinutes = (normalPlaybackChannel(channelState).catchupDays ?: 0) * 1440
    // Longer offsets are only offered when the channel's catch-up window covers them.
    val presets1 = listOf(360 to "-6sa", 720 to "-12sa", 1440 to "-1g", 2880 to "-2g", 4320 to "-3g", 10080 to "-7g")
        .filter { it.first <= totalMinutes }
    // The four base offsets are always shown first, whatever the window.
    val all = presets + presets1
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0x99000000)).horizontalScroll(rememberScrollState()).padding(8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .background(Color(0x338BD3FF), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Kac gun geri sarilabildigini polished etiket olarak goster.
            val days = normalPlaybackChannel(channelState).catchupDays
            // The day suffix appears only when `catchupDays` is set. For example, 3 gives " · 3 "
            // followed by the localized short day word.
            val span = if (days != null) " · $days ${t("day_short", lang)}" else ""
            Text("↺ ${t("catchup_rewind", lang)}$span", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
        for (pair in all) {
            val minutes = pair.first
            val label = pair.second
            run {
                val minutes1 = minutes
                val label1 = label
                TextButton(
                    onClick = {
                        fun rewindClick(i: Int) {
                            // The channel is read when the button is clicked, not when it is
                            // composed, so the offset applies to whatever channel is current then.
                            val url = CatchupHelper.buildUrl(normalPlaybackChannel(channelState), i)
                            // A null URL leaves playback and the panel flag unchanged, but the
                            // overlay is still kept alive.
                            if (url != null) {
                                setRewindPanelShown(rewindState, false)
                                playbackController.switchTo(url)
                            }
                            uiController.keepAlive()
                        }
                        rewindClick(minutes1)
                    }
                ) { Text(label1) }
            }
        }
        // This trailing button appears only while the flag is false. Clicking it sets the flag and
        // switches playback back to the channel's own URL.
        if (!isRewindPanelShown(rewindState)) {
            run {
                TextButton(
                    onClick = {
                        setRewindPanelShown(rewindState, true)
                        playbackController.switchTo(normalPlaybackChannel(channelState).url)
                        uiController.keepAlive()
                    }
                ) { Text(t("catchup_rewind", lang)) }
            }
        }
    }
}
