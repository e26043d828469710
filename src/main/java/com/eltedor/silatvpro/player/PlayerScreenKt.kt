/*
 * Holds the helpers behind a Compose video player screen. They read and write the screen's
 * MutableState values, move between channels in a list, and build a themed Media3 PlayerView whose
 * key, touch and hover events go to the PlayerUIController. updatePlayerView re-applies
 * state-driven settings to a view that createPlayerView built and stored in playerViewState. A
 * DisposableEffect observer records playback history when the screen is paused, stopped or
 * disposed. A channel switch always sets the current channel and raises the changed flag together,
 * and only when the URL really differs.
 */
package com.eltedor.silatvpro.player

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.eltedor.silatvpro.R
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.SubtitleStyleApplier
import com.eltedor.silatvpro.ui.theme.SubtitleController

// Channel selection callback that does nothing.
internal fun ignoreChannelSelection(channel: Channel) {
}

private fun getCurrentChannel(state: MutableState<Channel>): Channel = state.value

private fun hasChannelChanged(state: MutableState<Boolean>): Boolean = state.value

private fun setChannelChanged(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Moves through the channel list by delta, wrapping around at both ends.
internal fun normalPlaybackZap(
    channelList: List<Channel>,
    currentChannelState: MutableState<Channel>,
    channelChangedState: MutableState<Boolean>,
    delta: Int
) {
    if (channelList.isEmpty()) return
    // Channels are matched by URL, so if several entries share a URL, the first one counts as the
    // current position.
    val currentIndex = channelList.indexOfFirst { it.url == getCurrentChannel(currentChannelState).url }
    // If the current channel is not in the list, zapping does nothing rather than jumping to an
    // arbitrary entry.
    if (currentIndex < 0) return
    val size = channelList.size
    // Kotlin's % keeps the sign of the dividend, so size is added before a second modulo. With
    // size 5, index 0 and delta -1: (-1 % 5) = -1, plus 5 is 4, and 4 % 5 = 4, which is the last
    // channel. With index 4 and delta +1: 5 % 5 = 0, giving the first channel.
    val target = channelList[((currentIndex + delta) % size + size) % size]
    // In a one-channel list the target is the current channel, so neither state is written and no
    // change is signalled.
    if (target.url != getCurrentChannel(currentChannelState).url) {
        setCurrentChannel(currentChannelState, target)
        setChannelChanged(channelChangedState, true)
    }
}

internal fun normalPlaybackZapTo(
    currentChannelState: MutableState<Channel>,
    channelChangedState: MutableState<Boolean>,
    channel: Channel
) {
    // Only URLs are compared, and the channel is not checked against any list, so any channel with
    // a new URL becomes current.
    if (channel.url != getCurrentChannel(currentChannelState).url) {
        setCurrentChannel(currentChannelState, channel)
        setChannelChanged(channelChangedState, true)
    }
}

/**
 * Hands the callback the URL of the channel currently held in state, read at call time.
 */
internal fun notifyCurrentUrl(callback: (String) -> Unit, currentChannelState: MutableState<Channel>) {
    callback(getCurrentChannel(currentChannelState).url)
}

private fun getPlayerView(state: MutableState<PlayerView?>): PlayerView? = state.value

private fun getResizeMode(state: MutableState<Int>): Int = state.value

private fun setResizeMode(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun isFirstToggle(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSecondToggle(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isThirdToggle(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isQualityDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setQualityDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isDismissibleOverlayVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setDismissibleOverlayVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getSelectionIndex(state: MutableState<Int>): Int = state.value

internal fun setSelectionIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getStatusText(state: MutableState<String>): String = state.value

private fun isFourthToggle(state: MutableState<Boolean>): Boolean = state.value

private fun setFourthToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Records playback history whenever the screen goes to the background.
internal fun DisposableEffectScope.observePlaybackLifecycle(
    lifecycleOwner: LifecycleOwner,
    playbackController: PlaybackController
): DisposableEffectResult {
    // Every lifecycle event is forwarded; recordHistoryOnBackground filters out all but pause and
    // stop.
    val observer = LifecycleEventObserver { owner: LifecycleOwner, event: Lifecycle.Event ->
        recordHistoryOnBackground(playbackController, owner, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // The observer is removed first so no later event triggers another record. History is then
    // saved once more, which covers the screen leaving composition without passing through pause.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        playbackController.recordHistory()
    }
}

internal fun recordHistoryOnBackground(
    playbackController: PlaybackController,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    // A normal trip to the background fires ON_PAUSE and then ON_STOP, so history is recorded
    // twice.
    if (event != Lifecycle.Event.ON_PAUSE && event != Lifecycle.Event.ON_STOP) {
        return
    }
    playbackController.recordHistory()
}

// Closes the overlay first; otherwise lets the controller consume back before leaving.
internal fun handleBack(
    playerUIController: PlayerUIController,
    onBack: () -> Unit,
    overlayState: MutableState<Boolean>
) {
    // An open overlay absorbs the back press by itself and nothing else reacts to it.
    if (isDismissibleOverlayVisible(overlayState)) {
        setDismissibleOverlayVisible(overlayState, false)
    } else if (!playerUIController.onBack()) {
        onBack()
    }
}

internal fun createPlayerView(
    player: ExoPlayer,
    playbackController: PlaybackController,
    playerUIController: PlayerUIController,
    qualityDialogState: MutableState<Boolean>,
    channelList: List<Channel>,
    currentChannelState: MutableState<Channel>,
    channelChangedState: MutableState<Boolean>,
    playerViewState: MutableState<PlayerView?>,
    context: Context
): PlayerView {
    // The context wrapper makes the inflated controls use the player-controls theme. Passing a
    // null parent means the view is not attached here.
    val playerView = LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_SilaTVPRO_PlayerControls))
        .inflate(R.layout.sila_player_view, null) as PlayerView
    playerView.player = player
    playerView.useController = true
    // With a zero timeout, Media3 does not auto-hide the controller, and touches do not hide it
    // either.
    playerView.controllerShowTimeoutMs = 0
    playerView.controllerHideOnTouch = false
    playerView.setShowSubtitleButton(true)
    SubtitleStyleApplier.applyStyle(playerView.subtitleView, SubtitleController.current)
    // The lookup may return null if the layout lacks this id; in that case the quality button
    // setup is skipped.
    val qualityButton = playerView.findViewById<ImageButton>(R.id.sila_quality)
    if (qualityButton != null) {
        qualityButton.setOnClickListener { view ->
            onQualityButtonClick(playerUIController, qualityDialogState, view)
        }
        // This sets only the initial visibility; updatePlayerView re-evaluates it on every update.
        qualityButton.visibility = if (!playbackController.supportsVideoQuality()) View.GONE else View.VISIBLE
    }
    playerView.setShowRewindButton(true)
    playerView.setShowFastForwardButton(true)
    val timeBar = playerView.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)
    if (timeBar != null) {
        // These literals exceed Int.MAX_VALUE, so Kotlin types them as Long and toInt keeps the
        // low 32 bits. 0x4DFFFFFF fits in Int and needs no conversion.
        timeBar.setPlayedColor(0xFFE53935.toInt())
        timeBar.setScrubberColor(0xFFE53935.toInt())
        timeBar.setBufferedColor(0x80FFFFFF.toInt())
        timeBar.setUnplayedColor(0x4DFFFFFF)
    }
    playerView.setOnKeyListener { view, keyCode, event ->
        handlePlayerKey(playerUIController, channelList, currentChannelState, channelChangedState, view, keyCode, event)
    }
    playerView.setOnTouchListener { view, event ->
        handlePlayerTouch(playerUIController, view, event)
    }
    playerView.setOnHoverListener { view, event ->
        handlePlayerHover(playerUIController, view, event)
    }
    // Being focusable in touch mode lets requestFocus succeed on touch devices, so the key
    // listener receives remote and keyboard events.
    playerView.isFocusable = true
    playerView.isFocusableInTouchMode = true
    playerView.requestFocus()
    // The created view is published to state so other code can reach it through playerViewState.
    setPlayerView(playerViewState, playerView)
    return playerView
}

internal fun onQualityButtonClick(
    playerUIController: PlayerUIController,
    qualityDialogState: MutableState<Boolean>,
    view: View
) {
    setQualityDialogVisible(qualityDialogState, true)
    // Keeps the controls alive while the quality dialog opens.
    playerUIController.keepAlive()
}

// Channel up/down keys zap; any other key press keeps the controls alive.
internal fun handlePlayerKey(
    playerUIController: PlayerUIController,
    channelList: List<Channel>,
    currentChannelState: MutableState<Channel>,
    channelChangedState: MutableState<Boolean>,
    view: View,
    keyCode: Int,
    event: KeyEvent
): Boolean {
    // Only key-down is acted on; auto-repeat key-downs zap once per repeat, and key-ups fall
    // through unconsumed.
    if (event.action == KeyEvent.ACTION_DOWN) {
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            normalPlaybackZap(channelList, currentChannelState, channelChangedState, 1)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            normalPlaybackZap(channelList, currentChannelState, channelChangedState, -1)
            return true
        }
        // Other keys refresh the controller but return false, so the PlayerView still handles
        // navigation and playback keys itself.
        playerUIController.onRemoteKey()
    }
    return false
}

internal fun handlePlayerTouch(
    playerUIController: PlayerUIController,
    view: View,
    event: MotionEvent
): Boolean {
    // Returning false leaves the touch for the PlayerView's own handling after the controller is
    // refreshed.
    if (event.action == MotionEvent.ACTION_DOWN) {
        playerUIController.onRemoteKey()
    }
    return false
}

internal fun handlePlayerHover(
    playerUIController: PlayerUIController,
    view: View,
    event: MotionEvent
): Boolean {
    // Only hover enter and move count as activity; hover exit is ignored.
    if (event.action == MotionEvent.ACTION_HOVER_ENTER || event.action == MotionEvent.ACTION_HOVER_MOVE) {
        playerUIController.onRemoteKey()
    }
    return false
}

internal fun updatePlayerView(
    keepScreenOn: Boolean,
    playbackController: PlaybackController,
    resizeModeState: MutableState<Int>,
    view: PlayerView
) {
    // Called when the view updates: the resize mode comes from state each time, so a new value in
    // resizeModeState takes effect on the next update.
    view.resizeMode = getResizeMode(resizeModeState)
    view.keepScreenOn = keepScreenOn
    val qualityButton = view.findViewById<ImageButton>(R.id.sila_quality)
    if (qualityButton != null) {
        qualityButton.visibility = if (playbackController.supportsVideoQuality()) View.VISIBLE else View.GONE
    }
}
