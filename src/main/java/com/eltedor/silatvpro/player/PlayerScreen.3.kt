/*
 * Draws the top overlay of the player while a channel plays: a header row with logo, name, badges,
 * clock and action buttons, then an optional now/next EPG block with a progress bar. A clock
 * coroutine writes the shared nowState, which feeds both the header time and the remembered EPG
 * lookups. The channel shown comes from currentState, and buttons pass that state and the flag
 * states for audio, subtitles, quality and the channel panel to the click handlers. Those
 * handlers, not this file, decide what opens.
 */
package com.eltedor.silatvpro.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.data.EpgRepository
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.EpgProgram
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.ui.components.AutoLogo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Overlay of the normal playback screen: channel header with the overlay buttons,
 * followed by the EPG now/next info and the progress bar of the current program.
 */
@Composable
fun AnimatedVisibilityScope.NormalPlaybackControls(
    epgPrograms: List<EpgProgram>,
    uiController: PlayerUIController,
    currentState: MutableState<Channel>,
    lang: Lang,
    fitModeState: MutableState<Int>,
    playbackController: PlaybackController,
    channelList: List<Channel>,
    showChannelList: MutableState<Boolean>,
    channelPanelState: MutableState<Boolean>,
    onBack: () -> Unit,
    showAudioTrack: MutableState<Boolean>,
    showSubtitle: MutableState<Boolean>,
    showQuality: MutableState<Boolean>
) {
    // Reading through the delegate subscribes this composable to currentState, so a channel switch
    // recomposes the header and re-runs the EPG lookups keyed on tvgId.
    val current by currentState

    // Clock shown in the header; also re-keys the EPG lookups once per minute
    val nowState = remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so the clock coroutine starts once when the overlay enters composition and is
    // cancelled when it leaves. Reopening the overlay starts a fresh one.
    LaunchedEffect(Unit) {
        runOverlayClock(nowState)
    }

    // Remembered so one formatter instance serves the clock and every EPG time. It uses 24-hour
    // HH:mm in the device locale and default time zone.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    // The key uses whole minutes: any nowState from 120_000 to 179_999 ms gives 2, so the lookup
    // repeats only when the minute changes, the channel's tvgId changes, or a new program list
    // arrives.
    val nowProgram: EpgProgram? = remember(current.tvgId, epgPrograms, nowState.value / 60_000L) {
        EpgRepository.currentProgram(epgPrograms, current.tvgId)
    }
    val nextProgram: EpgProgram? = remember(current.tvgId, epgPrograms, nowState.value / 60_000L) {
        EpgRepository.nextProgram(epgPrograms, current.tvgId)
    }

    // onFocusChanged hands every focus change of this column to overlayFocusChanged with the
    // controller. The gradient fades from mostly opaque black at the top to fully transparent, so
    // the video shows through below the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { overlayFocusChanged(uiController, it) }
            .background(Brush.verticalGradient(listOf(Color(0xE6000000), Color(0x00000000))))
            .padding(horizontal = 20.dp, vertical = 14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AutoLogo(current.name, current.logo, 44.dp)
            Spacer(Modifier.width(12.dp))
            // Only the name takes weight(1f), so it absorbs the free width and is cut with an
            // ellipsis. All the badges and buttons keep their natural size.
            Text(
                text = current.name,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The rewind badge appears only for channels that carry a catchup URL.
            if (current.catchupUrl != null) {
                Spacer(Modifier.width(10.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .background(Color(0x338BD3FF), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = "\u21ba",
                        color = Color(0xFF9AD0FF),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = t("catchup_rewind", lang),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.width(12.dp))
            }
            // Checked on every recomposition of this overlay. The star shows or hides when
            // something else recomposes it, such as a clock tick or a channel change.
            if (FavoritesRepository.isFavorite(current)) {
                Text(text = "\u2b50", fontSize = 18.sp)
                Spacer(Modifier.width(12.dp))
            }
            Text(
                text = timeFormat.format(Date(nowState.value)),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.width(16.dp))
            // A fit mode of 0 is labeled fit. Any other value is labeled zoom.
            PlayerOverlayButton(
                "\u26f6 " + if (fitModeState.value == 0) t("fit", lang) else t("zoom", lang),
                onClick = { onFitZoomClick(uiController, fitModeState) }
            )
            Spacer(Modifier.width(8.dp))
            PlayerOverlayButton(
                t("audio_track", lang),
                onClick = { onAudioClick(uiController, showAudioTrack) }
            )
            Spacer(Modifier.width(8.dp))
            PlayerOverlayButton(
                "\uD83D\uDCAC " + t("subtitles", lang),
                onClick = { onSubtitlesClick(uiController, showSubtitle) }
            )
            Spacer(Modifier.width(8.dp))
            // The quality button and its trailing spacer appear only when the playback controller
            // reports video quality support. Its label is hard-coded, with Turkish for Lang.TR and
            // English for everything else.
            if (playbackController.supportsVideoQuality()) {
                PlayerOverlayButton(
                    "\u2699\ufe0f " + (if (lang == Lang.TR) "Kalite" else "Quality"),
                    onClick = { onQualityClick(uiController, showQuality) }
                )
                Spacer(Modifier.width(8.dp))
            }
            // With an empty channel list the button is left out, so the channel panel cannot be
            // opened from here.
            if (channelList.isNotEmpty()) {
                PlayerOverlayButton(
                    "\uD83D\uDCCB " + t("channel_list", lang),
                    onClick = {
                        onChannelListClick(channelList, uiController, currentState, showChannelList, channelPanelState)
                    }
                )
                Spacer(Modifier.width(8.dp))
            }
            PlayerOverlayButton("\u2190 " + t("player_back", lang), true, Color(0xFFC4B5FD), onBack)
        }

        // With no current program the whole EPG block is skipped, so a known next program is never
        // shown on its own.
        if (nowProgram != null) {
            // Not remembered, unlike the program lookups, so the percentage recomputes from every
            // nowState value rather than once per minute.
            val progressPercent = EpgRepository.progressPercent(nowProgram, nowState.value)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .background(Color(0xFF7C4DFF), RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = t("now_playing", lang),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Renders like "20:00–21:30  News", using the same formatter as the clock.
                Text(
                    text = timeFormat.format(Date(nowProgram.startMillis)) + "\u2013" +
                        timeFormat.format(Date(nowProgram.stopMillis)) + "  " + nowProgram.title,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The grey track is half the row width, and the purple fill below is a fraction of
                // that track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.5f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0x33FFFFFF))
                ) {
                    // The percentage becomes a width fraction of the track. For example, 40 gives
                    // 0.4 of the track, which is 20% of the row.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progressPercent / 100f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color(0xFF7C4DFF))
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The percent sign comes before the number, as in "%40".
                Text(
                    text = "%" + progressPercent,
                    color = Color(0xFFB9A7FF),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The next program line shows only its start time, not its end.
            if (nextProgram != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = t("next_program", lang) + ": " +
                        timeFormat.format(Date(nextProgram.startMillis)) + "  " + nextProgram.title,
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
