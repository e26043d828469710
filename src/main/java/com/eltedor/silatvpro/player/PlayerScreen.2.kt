/*
 * Plays one channel full screen: it checks the URL, builds a PlaybackController and its player,
 * and draws overlays on top of a native PlayerView. Screen state lives in remembered MutableStates
 * that are passed to the key handler, view builder, control panels and pickers. This state covers
 * the channel reached by zapping, picker flags, hints and focus. Timed LaunchedEffects drive
 * debounced channel switches, auto-hiding controls, the playback watchdog and short-lived hints.
 * The controller is created only after the URL passes validation, and it is released together with
 * its lifecycle observer when it leaves composition.
 */
package com.eltedor.silatvpro.player

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.EpgProgram
import com.eltedor.silatvpro.security.SensitiveDataRedactor
import com.eltedor.silatvpro.ui.components.AutoLogo
import com.eltedor.silatvpro.ui.components.SubtitleStyleApplier
import com.eltedor.silatvpro.ui.theme.SubtitleController
import kotlinx.coroutines.delay

/**
 * Defaults let callers omit zapping and EPG data: with an empty zapChannels the channel-info
 * overlay never appears. onDeadVerdict goes unchanged to the PlaybackController constructor.
 */
@Composable
private fun NormalPlayback(
    channel: Channel,
    lang: Lang,
    onDismiss: () -> Unit,
    openWithExternalPlayer: (String) -> Unit,
    zapChannels: List<Channel> = emptyList(),
    onZap: (Channel) -> Unit = {},
    epgPrograms: List<EpgProgram> = emptyList(),
    onDeadVerdict: ((streamType: String, dead: Boolean) -> Unit)? = null
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Tracks the channel that is actually playing, which diverges from the channel parameter after
    // zapping. It resets to the parameter whenever the caller passes a different channel.
    val currentChannel = remember(channel) { mutableStateOf(channel) }
    // Doğrulama geçemediyse PlaybackController / ExoPlayer oluşturma.
    // Mesaj göster + harici oynatıcıya yönlendir.
    val urlError = remember(channel.url) { PlayerManager.validate(channel.url) }
    // The early return comes before the controller is remembered, so an invalid URL never creates
    // a player. The message box offers the external player for the same URL instead.
    if (urlError != null) {
        LaunchedEffect(channel.url) { Log.e("SilaPlayer", "PlayerScreen: geçersiz URL → ${SensitiveDataRedactor.text(urlError)}") }
        BackHandler(enabled = false) { onDismiss() }
        PlayerMessageBox(
            message = urlError,
            lang = lang,
            onRetry = null,
            onPrimary = { openWithExternalPlayer(currentChannel.value.url) },
            onDismiss = onDismiss
        )
        return
    }
    // Keyed on the URL rather than the whole Channel, so a caller passing an equal-URL channel
    // with other changed fields keeps the same controller and player.
    val controller = remember(channel.url) {
        PlaybackController(context, channel, scope, onDeadVerdict)
    }
    val uiController = remember(channel) { PlayerUIController() }
    // Native PlayerView referansı
    val playerViewRef = remember(channel) { mutableStateOf<PlayerView?>(null) }
    val rootFocusRequester = remember(channel) { FocusRequester() }
    // Shared between the top controls and bindPlayerView, which receives it on every AndroidView
    // update.
    val resizeModeTick = remember(channel) { mutableStateOf(0) }
    // Kanal değişiminde canlı yayın ucuna dönülür
    val isLiveEdge = remember(channel) { mutableStateOf(true) }
    // Ses parçası seçicisi
    val showAudioTrackPicker = remember { mutableStateOf(false) }
    // Altyazı/CC seçicisi
    val showSubtitlePicker = remember { mutableStateOf(false) }
    // Video kalite seçicisi
    val showQualityPicker = remember { mutableStateOf(false) }
    // Kanal geçiş listesi + kanal numarası zap
    val showZapList = remember(channel) { mutableStateOf(false) }
    // Numeric zap input shared by the key handler, top controls and the zap list, and reset to 0
    // for each new channel.
    val zapDigits = remember(channel) { mutableStateOf(0) }
    // Geçici seek ipucu; 700 ms sonra kaybolur
    val seekHint = remember { mutableStateOf<String?>(null) }
    // Keyed on the hint value, so each new hint restarts the 700 ms timer. For example, two seeks
    // 400 ms apart keep the second hint visible for a full 700 ms.
    LaunchedEffect(seekHint.value) { if (seekHint.value != null) { delay(700); seekHint.value = null } }
    // Oynatıcı controller başına bir kez oluşturulur; seçili altyazı dili uygulanır.
    val player = remember(controller) {
        // The subtitle language is applied once, at creation; later SubtitleController changes are
        // not reapplied here.
        controller.createPlayer().apply { SubtitleStyleApplier.applyLanguage(this, SubtitleController.current) }
    }
    // İlk geçişte kanal zaten bağlı; yeniden bağlanmaz.
    var firstZapPass by remember(channel) { mutableStateOf(true) }
    // Kanal değişiminden 350 ms sonra yalnız son hedef bağlanır.
    LaunchedEffect(currentChannel.value.url) {
        // The controller was constructed with the initial channel, so the first run of this effect
        // must not switch to it a second time.
        if (firstZapPass) {
            firstZapPass = false
            return@LaunchedEffect
        }
        // A new URL cancels this effect while it waits. Pressing channel-up three times within 350
        // ms therefore calls switchTo only for the third channel. Live-edge mode is restored
        // before switching so the bottom controls start at live.
        delay(350)
        isLiveEdge.value = true
        controller.switchTo(currentChannel.value)
    }
    // Kanal değişince bilgi overlay'i 1,6 sn gösterilir
    val channelInfoVisible = remember(channel) { mutableStateOf(false) }
    // Setting the flag to true starts a 1.6 s timer. Zapping again changes the URL key and
    // restarts the timer, so the overlay stays up while the user keeps zapping.
    LaunchedEffect(currentChannel.value.url, channelInfoVisible.value) {
        if (channelInfoVisible.value) { delay(1600); channelInfoVisible.value = false }
    }
    // Read on each recomposition and handed to bindPlayerView through the AndroidView update
    // block.
    val isPlayerStable = controller.isPlaying || controller.buffering
    // Activity yaşam döngüsü gözlemcisi
    DisposableEffect(lifecycleOwner, controller) {
        // The observer comes from the controller, so re-keying on a new controller attaches a
        // fresh observer.
        val lifecycleObserver = controller.createLifecycleObserver()
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // The observer is removed before release, so no lifecycle callback reaches a released
        // controller.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            controller.release()
        }
    }
    // Watchdog: 25 sn sonra controller'a zaman aşımı bildirilir.
    // key=url → kanal değişince süre yeniden başlar.
    LaunchedEffect(channel.url) {
        // Keyed on the channel parameter's URL, so zapping through currentChannel does not restart
        // this 25 s timer.
        delay(25_000)
        controller.watchdogTimeout()
    }
    // Kontroller 4sn sonra otomatik gizlenir
    // dokunma (interactionTick) de süreyi sıfırlar — kullanıcı gezinirken kapanmasın.
    LaunchedEffect(uiController.controlsVisible, uiController.interactionTick, channel) {
        // Any change to visibility, interactionTick or channel cancels the pending delay. A tap at
        // 3 s therefore pushes hiding to 4 s after that tap.
        if (uiController.controlsVisible) {
            delay(4000)
            uiController.hide()
        }
    }
    // Kontrol görünürlüğünde D-pad odağı PlayerView'a kaysın
    LaunchedEffect(uiController.controlsVisible) {
        val pv = playerViewRef.value
        if (uiController.controlsVisible) {
            // The focus request is posted so it runs after the view has processed showController.
            pv?.showController()
            pv?.post { try { pv.requestFocus() } catch (_: Exception) {} }
        } else {
            // requestFocus on an unattached FocusRequester throws, so the catch keeps the first
            // composition from crashing.
            pv?.hideController()
            // Root FocusRequester'a dön, böylece onKeyEvent yeniden olay alır
            try { rootFocusRequester.requestFocus() } catch (_: Exception) {}
        }
    }
    // Geri tuşu işleyicisi (devre dışı)
    BackHandler(enabled = false) {
        if (showZapList.value) showZapList.value = false else { uiController.hide(); onDismiss() }
    }
    // Kök Box: D-pad tuşları onKeyEvent ile, dokunma pointerInput ile işlenir.
    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(rootFocusRequester)
            .focusable()
            .onKeyEvent { event ->
                handleKeyEvent(event, zapChannels, uiController, controller, lang, showZapList, zapDigits, currentChannel, channelInfoVisible, seekHint)
            }
            .pointerInput(Unit) { awaitPointerEventScope { awaitTapAndReveal(uiController) } }
    ) {
        // The factory runs once per view instance and wires in the player and the shared states.
        // The update block runs on recomposition with the latest stability flag.
        AndroidView(
            factory = { ctx -> buildPlayerView(ctx, player, controller, uiController, showQualityPicker, zapChannels, currentChannel, channelInfoVisible, playerViewRef) },
            modifier = Modifier.fillMaxSize(),
            update = { pv -> bindPlayerView(pv, isPlayerStable, controller, resizeModeTick) }
        )

        // Buffering göstergesi
        if (controller.buffering && controller.errorMessage == null) {
            // Hidden while an error is shown, so the spinner never covers the message box.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        }

        // Üst kontrol paneli
        AnimatedVisibility(visible = uiController.controlsVisible, modifier = Modifier.align(Alignment.TopStart)) {
            // The same MutableState objects are passed, so changes made in the panel show up here
            // and in the other overlays.
            PlayerTopControls(
                epgPrograms, uiController, currentChannel, lang, resizeModeTick, controller, zapChannels,
                zapDigits, showZapList, onDismiss, showAudioTrackPicker, showSubtitlePicker, showQualityPicker
            )
        }

        // Catchup destekli kanallarda alt oynatma kontrolleri
        if (currentChannel.value.catchupUrl != null) {
            // The bottom controls appear only for channels with a catchup URL; live-only channels
            // get the top panel alone.
            AnimatedVisibility(visible = uiController.controlsVisible, modifier = Modifier.align(Alignment.BottomCenter)) {
                PlaybackControlsOverlay(currentChannel, isLiveEdge, controller, uiController, lang)
            }
        }

        // Kanal geçiş listesi
        AnimatedVisibility(visible = showZapList.value, modifier = Modifier.align(Alignment.CenterStart)) {
            // Receives currentChannel and channelInfoVisible, so a selection here triggers the
            // debounced switch and the info overlay through the effects above.
            ZapChannelList(zapChannels, lang, currentChannel, channelInfoVisible, showZapList, zapDigits)
        }

        // Hata mesajı: yeniden dene / harici oynatıcı
        controller.errorMessage?.let { msg ->
            PlayerMessageBox(
                message = msg, lang = lang,
                onRetry = { controller.retry() },
                onPrimary = { openWithExternalPlayer(channel.url) },
                onDismiss = onDismiss
            )
        }

        // Seek ipucu
        seekHint.value?.let { hint ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The hint is centered over the video and rendered only while seekHint is
                // non-null.
                Text(hint,
                    modifier = Modifier.background(Color(0xAA000000), RoundedCornerShape(12.dp)).padding(horizontal = 20.dp, vertical = 12.dp),
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Kanal geçişinde sol-altta kanal logosu + adı
        if (channelInfoVisible.value && zapChannels.isNotEmpty()) {
            // This is drawn only while the 1.6 s info timer runs, and only when a zap list exists.
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomStart) {
                Row(Modifier.background(Color(0xCC000000), RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The overlay reads currentChannel, so it shows the target channel during the
                    // 350 ms before the switch actually happens.
                    AutoLogo(currentChannel.value.name, currentChannel.value.logo, size = 40.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(currentChannel.value.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        // Seçilen ses parçası uygulanamazsa uyarı göster.
        controller.audioTrackWarning?.let { trackName ->
            LaunchedEffect(trackName) { delay(4500); controller.clearAudioWarning() }
            // The effect is keyed on the track name, so a different failing track restarts the 4.5
            // s timer before clearAudioWarning runs.
            Box(Modifier.fillMaxSize().padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 64.dp), contentAlignment = Alignment.BottomCenter) {
                // A blank track name drops the quoted prefix, leaving only the localized warning.
                Text(
                    "⚠ ${if (trackName.isNotBlank()) "\"$trackName\" — " else ""}${t("audio_track_unsupported", lang)}",
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier.background(Color(0xCC000000), RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 10.dp)
                )
            }
        }

        // Ses parçası seçici
        if (showAudioTrackPicker.value) {
            // The selection goes through the controller, which can raise audioTrackWarning when
            // the chosen track cannot be applied.
            AudioTrackPicker(player, lang, { option -> controller.selectAudioOption(option) }, { showAudioTrackPicker.value = false })
        }

        // Altyazı / CC seçici
        if (showSubtitlePicker.value) {
            // Only the close callback is passed, so this picker works on the player directly.
            SubtitleTrackPicker(player, lang, { showSubtitlePicker.value = false })
        }

        // Video kalite seçici
        if (showQualityPicker.value) {
            // This picker gets both the player and the controller, and closes itself by clearing
            // showQualityPicker.
            VideoQualityPicker(player, controller, lang, { showQualityPicker.value = false })
        }

    }
}
