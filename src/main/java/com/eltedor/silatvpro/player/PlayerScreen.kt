/*
 * Shows a channel full screen. While it is composed it hides the system bars and restores them on
 * dispose. It builds a callback that hands a stream URL to an outside video app through a chooser.
 * Playback, zapping, EPG and dead-channel reporting are left to NormalPlayback, drawn over a black
 * full-size box.
 */
package com.eltedor.silatvpro.player

import android.content.Context
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.eltedor.silatvpro.R
import com.eltedor.silatvpro.data.CatchupHelper
import com.eltedor.silatvpro.data.EpgRepository
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.EpgProgram
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.security.SensitiveDataRedactor
import com.eltedor.silatvpro.ui.components.AutoLogo
import com.eltedor.silatvpro.ui.components.SubtitleStyleApplier
import com.eltedor.silatvpro.ui.components.focusCardColors
import com.eltedor.silatvpro.ui.components.focusVioletStrong
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.theme.SubtitleController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Tam ekran oynatma ekranı: siyah arka plan üzerinde NormalPlayback.
 */
@Composable
fun PlayerScreen(
    channel: Channel,
    lang: Lang,
    onDismiss: () -> Unit,
    zapChannels: List<Channel> = emptyList(),
    onZap: (Channel) -> Unit = {},
    epgPrograms: List<EpgProgram> = emptyList(),
    // Çözülemeyen kanal bildirimi: kanal URL'si ve otomatik atlama bayrağı.
    onDeadVerdict: ((channelUrl: String, autoSkip: Boolean) -> Unit)? = null,
) {
    val context = LocalContext.current
    // This is null when the context is not an Activity, and then the bars are left unchanged.
    val activity = context as? android.app.Activity
    // Oynatma sırasında sistem çubukları gizli; kaydırınca geçici olarak görünür.
    DisposableEffect(Unit) {
        // With no activity, ctrl is null and every bar call below does nothing.
        val window = activity?.window
        val ctrl = if (window != null)
            WindowInsetsControllerCompat(window, window.decorView) else null
        ctrl?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ctrl?.hide(WindowInsetsCompat.Type.systemBars())
        // Keyed on Unit, so the bars are hidden once on entry and shown again only when the screen
        // leaves composition.
        SystemBarsRestore(ctrl)
    }
    // Yayını harici bir oynatıcıyla açar; hata olursa sessizce geçilir.
    val openExternal: (String) -> Unit = remember(context, lang) {
        { url ->
            try {
                val i = android.content.Intent(android.content.Intent.ACTION_VIEW)
                i.setDataAndType(android.net.Uri.parse(url), "video/*")
                // Needed because the context is not proven to be an Activity.
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                // The remember keys on lang, so a language change rebuilds this lambda with the
                // new chooser title.
                context.startActivity(
                    android.content.Intent.createChooser(i, t("open_with", lang))
                )
            } catch (_: Exception) {}
        }
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // The arguments are positional, so their order must match NormalPlayback's parameters.
        NormalPlayback(channel, lang, onDismiss, openExternal,
            zapChannels, onZap, epgPrograms, onDeadVerdict)
    }
}

internal class SystemBarsRestore(private val controller: WindowInsetsControllerCompat?) :
    DisposableEffectResult {
    /**
     * Brings the system bars back when the effect leaves; a null controller does nothing.
     */
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}

/*
 * Plays one channel full screen: it checks the URL, builds a PlaybackController and its player,
 * and draws overlays on top of a native PlayerView. Screen state lives in remembered MutableStates
 * that are passed to the key handler, view builder, control panels and pickers. This state covers
 * the channel reached by zapping, picker flags, hints and focus. Timed LaunchedEffects drive
 * debounced channel switches, auto-hiding controls, the playback watchdog and short-lived hints.
 * The controller is created only after the URL passes validation, and it is released together with
 * its lifecycle observer when it leaves composition.
 */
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
    onDeadVerdict: ((channelUrl: String, dead: Boolean) -> Unit)? = null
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
        BackHandler { onDismiss() }
        PlayerMessageBox(
            message = urlError,
            lang = lang,
            onRetry = null,
            onOpenWith = { openWithExternalPlayer(currentChannel.value.url) },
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
    // Shared between the top controls and updatePlayerView, which receives it on every AndroidView
    // update.
    val resizeMode = remember(channel) { mutableStateOf(0) }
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
    // Selected row of the zap list, shared by the key handler, top controls and the zap list, and
    // reset to 0 for each new channel.
    val channelPanelIndex = remember(channel) { mutableStateOf(0) }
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
        onZap(currentChannel.value)
    }
    // Kanal değişince bilgi overlay'i 1,6 sn gösterilir
    val channelInfoVisible = remember(channel) { mutableStateOf(false) }
    // Setting the flag to true starts a 1.6 s timer. Zapping again changes the URL key and
    // restarts the timer, so the overlay stays up while the user keeps zapping.
    LaunchedEffect(currentChannel.value.url, channelInfoVisible.value) {
        if (channelInfoVisible.value) { delay(1600); channelInfoVisible.value = false }
    }
    // Read on each recomposition and handed to updatePlayerView through the AndroidView update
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
        NormalPlaybackDisposable(lifecycleOwner, lifecycleObserver, controller)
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
            delay(PlayerUIController.AUTO_HIDE_MS)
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
    // Geri tuşu işleyicisi
    BackHandler {
        if (showZapList.value) showZapList.value = false else { uiController.hide(); onDismiss() }
    }
    // Kök Box: D-pad tuşları onKeyEvent ile, dokunma pointerInput ile işlenir.
    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(rootFocusRequester)
            .focusable()
            .onKeyEvent { event ->
                NormalPlaybackKeyHandler(zapChannels, uiController, controller, lang, showZapList, channelPanelIndex, currentChannel, channelInfoVisible, seekHint)(event)
            }
            .pointerInput(Unit) { awaitPointerEventScope { awaitRemoteKeys(uiController) } }
    ) {
        // The factory runs once per view instance and wires in the player and the shared states.
        // The update block runs on recomposition with the latest stability flag.
        AndroidView(
            factory = { ctx -> createPlayerView(player, controller, uiController, showQualityPicker, zapChannels, currentChannel, channelInfoVisible, playerViewRef, ctx) },
            modifier = Modifier.fillMaxSize(),
            update = { pv -> updatePlayerView(isPlayerStable, controller, resizeMode, pv) }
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
            NormalPlaybackControls(
                epgPrograms, uiController, currentChannel, lang, resizeMode, controller, zapChannels,
                channelPanelIndex, showZapList, onDismiss, showAudioTrackPicker, showSubtitlePicker, showQualityPicker
            )
        }

        // Catchup destekli kanallarda alt oynatma kontrolleri
        if (currentChannel.value.catchupUrl != null) {
            // The bottom controls appear only for channels with a catchup URL; live-only channels
            // get the top panel alone.
            AnimatedVisibility(visible = uiController.controlsVisible, modifier = Modifier.align(Alignment.BottomCenter)) {
                rewindContent(currentChannel, isLiveEdge, controller, uiController, lang)
            }
        }

        // Kanal geçiş listesi
        AnimatedVisibility(visible = showZapList.value, modifier = Modifier.align(Alignment.CenterStart)) {
            // Receives currentChannel and channelInfoVisible, so a selection here triggers the
            // debounced switch and the info overlay through the effects above.
            channelPanelContent(zapChannels, lang, currentChannel, channelInfoVisible, showZapList, channelPanelIndex)
        }

        // Hata mesajı: yeniden dene / harici oynatıcı
        controller.errorMessage?.let { msg ->
            PlayerMessageBox(
                message = msg, lang = lang,
                onRetry = { controller.retry() },
                onOpenWith = { openWithExternalPlayer(currentChannel.value.url) },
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
            AudioTrackPicker(player, lang, { option -> selectAudioTrack(controller, option) }, { showAudioTrackPicker.value = false })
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

/**
 * Normal oynatma ekranının uzaktan kumanda tuş işleyicisi: kanal paneli açıkken panelde gezinme,
 * kapalıyken CH+/CH− ile kanal değiştirme ve kontroller gizliyken 10 sn geri/ileri atlama.
 */
private class NormalPlaybackKeyHandler(
    private val zapChannels: List<Channel>,
    private val ui: PlayerUIController,
    private val controller: PlaybackController,
    private val lang: Lang,
    private val channelPanelOpen: MutableState<Boolean>,
    private val panelIndex: MutableState<Int>,
    private val curChannel: MutableState<Channel>,
    private val zapOverlay: MutableState<Boolean>,
    private val seekHint: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Only key-down is handled; key-up and other types return false and pass through.
        if (ev.type != KeyEventType.KeyDown) return false
        if (!channelPanelOpen.value) {
            var consumed = false
            when {
                // CH+/CH−: kanal değiştir.
                ev.key == Key.ChannelUp -> { normalPlaybackZap(zapChannels, curChannel, zapOverlay, 1); consumed = true }
                ev.key == Key.ChannelDown -> { normalPlaybackZap(zapChannels, curChannel, zapOverlay, -1); consumed = true }
                // Kontroller gizliyken sol/sağ: 10 sn geri/ileri.
                !ui.controlsVisible && ev.key == Key.DirectionLeft -> { controller.seekBy(-10_000L); seekHint.value = "⏪ 10 ${t("sec_unit", lang)}"; consumed = true }
                !ui.controlsVisible && ev.key == Key.DirectionRight -> { controller.seekBy(10_000L); seekHint.value = "⏩ 10 ${t("sec_unit", lang)}"; consumed = true }
                else -> {
                    // Diğer tuşlar kontrolleri gösterir.
                    val before = ui.controlsVisible
                    // Visibility is read before onRemoteKey, so an OK that only revealed the
                    // controls is swallowed.
                    ui.onRemoteKey()
                    // Kontroller gizliyken OK tuşu yalnızca kontrolleri açar ve tüketilir.
                    if (!before && (ev.key == Key.DirectionCenter || ev.key == Key.Enter || ev.key == Key.NumPadEnter)) consumed = true
                }
            }
            return consumed
        }
        // Kanal paneli açıkken: yukarı/aşağı seçimi kaydırır, OK seçip paneli kapatır.
        val n = zapChannels.size
        when (ev.key) {
            Key.DirectionUp, Key.ChannelUp -> {
                // Adding n keeps the result non-negative, since Kotlin % keeps the dividend's
                // sign: n = 5, index 0 gives 4. The n > 0 check avoids modulo by zero.
                if (n > 0) panelIndex.value = (panelIndex.value - 1 + n) % n
                return true
            }
            Key.DirectionDown, Key.ChannelDown -> {
                // Wraps forward: n = 5, index 4 gives 0.
                if (n > 0) panelIndex.value = (panelIndex.value + 1) % n
                return true
            }
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // With an empty list or an out-of-range index nothing is played, but the panel
                // still closes.
                zapChannels.getOrNull(panelIndex.value)?.let { normalPlaybackZapTo(curChannel, zapOverlay, it) }
                channelPanelOpen.value = false
                return true
            }
            Key.DirectionLeft, Key.DirectionRight -> return true // panel açıkken sol/sağ tuşları yutulur
            else -> return false
        }
    }
}

/**
 * Her pointer olayında (Initial geçişte, olayı tüketmeden) kontrolleri yeniden gösterir.
 */
private suspend fun AwaitPointerEventScope.awaitRemoteKeys(ui: PlayerUIController) {
    // The Initial pass sees events before children; nothing is consumed, so row taps still arrive.
    val initialPass = PointerEventPass.Initial
    while (true) {
        awaitPointerEvent(initialPass)
        ui.onRemoteKey()
    }
}

/**
 * Efekt bırakılınca: yaşam döngüsü gözlemcisini kaldır, izleme kaydını yaz,
 * oynatıcıyı serbest bırak.
 */
internal class NormalPlaybackDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: PlaybackController,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is detached first so no further lifecycle callbacks arrive during teardown;
        // history is written before release().
        lifecycleOwner.lifecycle.removeObserver(observer)
        controller.recordHistory()
        controller.release()
    }
}

/*
 * Draws the top overlay of the player while a channel plays: a header row with logo, name, badges,
 * clock and action buttons, then an optional now/next EPG block with a progress bar. A clock
 * coroutine writes the shared nowState, which feeds both the header time and the remembered EPG
 * lookups. The channel shown comes from currentState, and buttons pass that state and the flag
 * states for audio, subtitles, quality and the channel panel to the click handlers. Those
 * handlers, not this file, decide what opens.
 */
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
    channelPanelIndex: MutableState<Int>,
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
        tickNowMs(nowState)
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

    // onFocusChanged hands every focus change of this column to onControlsFocusChanged with the
    // controller. The gradient fades from mostly opaque black at the top to fully transparent, so
    // the video shows through below the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { onControlsFocusChanged(uiController, it) }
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
                onClick = { toggleResizeMode(uiController, fitModeState) }
            )
            Spacer(Modifier.width(8.dp))
            PlayerOverlayButton(
                t("audio_track", lang),
                onClick = { openAudioTrackPicker(uiController, showAudioTrack) }
            )
            Spacer(Modifier.width(8.dp))
            PlayerOverlayButton(
                "\uD83D\uDCAC " + t("subtitles", lang),
                onClick = { openSubtitlePicker(uiController, showSubtitle) }
            )
            Spacer(Modifier.width(8.dp))
            // The quality button and its trailing spacer appear only when the playback controller
            // reports video quality support. Its label is hard-coded, with Turkish for Lang.TR and
            // English for everything else.
            if (playbackController.supportsVideoQuality()) {
                PlayerOverlayButton(
                    "\u2699\ufe0f " + (if (lang == Lang.TR) "Kalite" else "Quality"),
                    onClick = { openQualityPicker(uiController, showQuality) }
                )
                Spacer(Modifier.width(8.dp))
            }
            // With an empty channel list the button is left out, so the channel panel cannot be
            // opened from here.
            if (channelList.isNotEmpty()) {
                PlayerOverlayButton(
                    "\uD83D\uDCCB " + t("channel_list", lang),
                    onClick = {
                        openChannelPicker(channelList, uiController, currentState, channelPanelIndex, channelPanelState)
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

/**
 * Saat 30 sn'de bir yenileniyor.
 */
internal suspend fun tickNowMs(nowMs: MutableState<Long>) {
    // Runs until the calling coroutine is cancelled; delay is where cancellation happens.
    while (true) {
        nowMs.value = System.currentTimeMillis(); delay(30_000)
    }
}

/*
 * Builds the player overlay's control helpers and the catch-up rewind bar on top of shared Compose
 * `MutableState` holders and a `PlayerUIController`. Each helper changes one piece of state and
 * then either calls `keepAlive` to keep the overlay up or `hide` to dismiss it. `rewindContent`
 * reads the current channel's catch-up window to decide which rewind offsets to show. It hands a
 * chosen offset to `CatchupHelper.buildUrl` and passes the resulting URL to
 * `PlaybackController.switchTo`.
 */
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

// Switches the resize mode between 0 (fit) and 4 (zoom).
internal fun toggleResizeMode(uiController: PlayerUIController, state: MutableState<Int>) {
    // Any value other than 0 becomes 0, and only 0 becomes 4, so the toggle settles on these two
    // values even if the state started elsewhere.
    setResizeMode(state, if (getResizeMode(state) == 0) 4 else 0)
    uiController.keepAlive()
}

/**
 * Each open-menu helper sets just its own flag and does not close the other menus.
 */
internal fun openAudioTrackPicker(uiController: PlayerUIController, state: MutableState<Boolean>) {
    setAudioTrackPickerVisible(state, true)
    uiController.keepAlive()
}

internal fun openSubtitlePicker(uiController: PlayerUIController, state: MutableState<Boolean>) {
    setSubtitlePickerVisible(state, true)
    uiController.keepAlive()
}

internal fun openQualityPicker(uiController: PlayerUIController, state: MutableState<Boolean>) {
    setQualityPickerVisible(state, true)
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
    val index = channels.indexOfFirst { it.url == getCurrentChannel(channelState).url }
    setSelectionIndex(selectedIndexState, index.coerceAtLeast(0))
    setDismissibleOverlayVisible(pickerState, true)
    // The picker is shown in place of the overlay, so the controller is hidden here rather than
    // kept alive.
    uiController.hide()
}

@Composable
internal fun AnimatedVisibilityScope.rewindContent(
    channelState: MutableState<Channel>,
    liveEdgeState: MutableState<Boolean>,
    playbackController: PlaybackController,
    uiController: PlayerUIController,
    lang: Lang
) {
    // Each pair holds an offset in minutes and the label shown on its button as-is.
    val presets = listOf(30 to "-30dk", 60 to "-1sa", 120 to "-2sa", 180 to "-3sa")
    // Days are converted at 1440 minutes each, and a null window counts as 0. For example, 2 days
    // gives 2880, so the extended list keeps 360, 720, 1440 and 2880 and drops 4320 and 10080.
    val totalMinutes = (getCurrentChannel(channelState).catchupDays ?: 0) * 1440
    // Longer offsets are only offered when the channel's catch-up window covers them.
    val extendedPresets = listOf(360 to "-6sa", 720 to "-12sa", 1440 to "-1g", 2880 to "-2g", 4320 to "-3g", 10080 to "-7g")
        .filter { it.first <= totalMinutes }
    // The four base offsets are always shown first, whatever the window.
    val all = presets + extendedPresets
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
            val days = getCurrentChannel(channelState).catchupDays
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
                TextButton(
                    onClick = {
                        fun rewindClick(i: Int) {
                            // The channel is read when the button is clicked, not when it is
                            // composed, so the offset applies to whatever channel is current then.
                            val url = CatchupHelper.buildUrl(getCurrentChannel(channelState), i)
                            // A null URL leaves playback and the live-edge flag unchanged, but the
                            // overlay is still kept alive.
                            if (url != null) {
                                setAtLiveEdge(liveEdgeState, false)
                                playbackController.switchTo(url)
                            }
                            uiController.keepAlive()
                        }
                        rewindClick(minutes)
                    }
                ) { Text(label) }
            }
        }
        // This trailing button appears only while the flag is false. Clicking it sets the flag and
        // switches playback back to the channel's own URL.
        if (!isAtLiveEdge(liveEdgeState)) {
            run {
                TextButton(
                    onClick = {
                        setAtLiveEdge(liveEdgeState, true)
                        playbackController.switchTo(getCurrentChannel(channelState).url)
                        uiController.keepAlive()
                    }
                ) { backToLiveLabel(lang) }
            }
        }
    }
}

/*
 * Private Compose pieces and thin action helpers for the player screen: text labels for playback
 * buttons, a side channel panel, and wrappers that forward to PlaybackController or reset a
 * MutableState flag. The panel reads the current channel and index from shared MutableState
 * holders and, on a pick, zaps through normalPlaybackZapTo and then hides itself by clearing the visibility
 * state. Switching back to the current channel sets the live-edge flag, reloads the URL and then
 * calls keepAlive on the UI controller.
 */
// Declared elsewhere in the player screen and used here:
//   fun normalPlaybackZapTo(currentChannelState: MutableState<Channel>, flagState: MutableState<Boolean>, channel: Channel)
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
    selectedIndexState: androidx.compose.runtime.MutableState<Int>
) {
    ChannelQuickPanel(
        channels = channels,
        selectedIndex = selectedIndexState.value,
        currentUrl = currentChannelState.value.url,
        lang = lang,
        onSelect = { index ->
            channels.getOrNull(index)?.let {
                // getOrNull skips the zap when the index is out of range, e.g. index 5 with 3
                // channels, yet the visibility flag is still cleared afterwards, so the panel
                // closes either way.
                normalPlaybackZapTo(currentChannelState, zapFlagState, it)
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
 * Takes a URL-based zap callback, unlike the state-based normalPlaybackZapTo, and passes it only the channel's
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

/**
 * Kanal hızlı panelindeki bir satır: logo, kanal adı ve çalan kanal işareti.
 * Satıra dokunulunca onSelect(index) çağrılır.
 */
private class ChannelQuickPanelItem(
    private val items: List<Channel>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
    private val currentUrl: String,
) {
    /**
     * Draws the row for index i; i must be a valid index into items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ch = items[i]
        // Highlight follows the panel index and the play marker follows the url, so the two can
        // sit on different rows.
        val secili = i == selectedIndex
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(ch.url) {
                    // The tap handler restarts only when this row's url changes.
                    detectTapGestures(onTap = { onSelect(i) })
                }
                .background(if (secili) focusVioletStrong else Color.Transparent)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Kanal logosu.
            AutoLogo(ch.name, ch.logo, 30.dp)
            Spacer(Modifier.width(10.dp))
            // Weight gives the name the remaining width, so a long name is cut with an ellipsis
            // and the marker stays visible.
            Text(
                ch.name,
                modifier = Modifier.weight(1f),
                color = if (secili) Color.White else Color(0xFFDDDDDD),
                fontSize = 14.sp,
                fontWeight = if (secili) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Şu an çalan kanalı işaretle.
            if (ch.url == currentUrl) {
                // Shown only on an exact url match with the playing stream.
                Spacer(Modifier.width(6.dp))
                Text("▶", color = Color(0xFF7CFF9E), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Kanal hızlı panelindeki itemsIndexed anahtarı: index ve kanal ile anahtar üretir.
 */
private class ChannelQuickPanelKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    /**
     * Passes the channel at i along; i must be within items.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}

// Adds the quick panel rows to the panel's LazyColumn, keyed by position and stream URL.
private fun channelListItems(
    channels: List<Channel>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    currentUrl: String,
    scope: LazyListScope
) {
    val row = ChannelQuickPanelItem(channels, selectedIndex, onSelect, currentUrl)
    scope.items(
        count = channels.size,
        key = ChannelQuickPanelKey({ i, ch -> "$i|${ch.url}" }, channels),
        contentType = ChannelQuickPanelContentType(channels)
    ) { i -> row(this, i) }
}

// Varsayılan contentType: her öğe için null.
private class ChannelQuickPanelContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // This lookup only bounds-checks i; every item shares content type null.
        items[i]
        return null
    }
}

/*
 * Builds the player's channel quick-panel rows and its overlay buttons in Compose. Each
 * quick-panel row keeps its own focus flag, updated by a focus callback, and turns it into a style
 * along with a colour taken from the channel name; that style sets the row's background, padding
 * and text colours. The overlay button uses the same focus-driven approach, choosing its fill,
 * optional ring and font weight from the focus and danger flags.
 */
@Composable
private fun PlayerOverlayButton(
    label: String,
    danger: Boolean = false,
    focusRingColor: Color? = null,
    onClick: () -> Unit,
) {
    // The focus flag is set by onFocusChanged and drives the colour, ring and font weight below.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Focus is checked first, so a focused danger button gets a brighter red than an unfocused
    // one. Plain buttons use violet when focused and semi-transparent white otherwise.
    val bg = when {
        focused.value && danger -> Color(0xFFFF5252)
        focused.value -> focusVioletStrong
        danger -> Color(0xFFE53935)
        else -> Color(0x33FFFFFF)
    }
    Box(
        modifier = Modifier
            .onFocusChanged { focused.value = it.isFocused }
            .clip(shape)
            .tvFocusHighlight(focused.value, shape, color = focusVioletStrong)
            .background(bg, shape)
            .then(
                if (focused.value && focusRingColor != null) {
                    // The 3 dp ring is drawn only while focused and only when the caller passes a
                    // ring colour.
                    Modifier.border(3.dp, focusRingColor, shape)
                } else {
                    Modifier
                }
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label turns bold while focused, which gives a cue beyond the colour change.
        Text(
            label,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = if (focused.value) FontWeight.Bold else FontWeight.Medium
        )
    }
}

/*
 * Draws a dimmed full-screen layer for player messages: the text sits centered above a row of
 * localized buttons, and every click is forwarded unchanged to a caller-supplied callback.
 */
// Full-screen overlay showing a player message with retry (optional), open-with and dismiss buttons.
@Composable
private fun PlayerMessageBox(
    message: String,
    lang: Lang,
    onRetry: (() -> Unit)?,
    onOpenWith: () -> Unit,
    onDismiss: () -> Unit
) {
    // The 0xCC alpha leaves the black backdrop about 80% opaque, so content beneath stays faintly
    // visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000)),
        contentAlignment = Alignment.Center
    ) {
        // The column wraps its content, so the Box centers the message and buttons together as one
        // block.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                message,
                color = Color.White,
                modifier = Modifier.padding(12.dp)
            )
            Row {
                // A null onRetry drops the retry button and its spacer together, leaving no
                // leading gap before open-with.
                if (onRetry != null) {
                    Button(onClick = onRetry) { Text(t("retry", lang)) }
                    Spacer(Modifier.width(8.dp))
                }
                Button(onClick = onOpenWith) { Text(t("open_with", lang)) }
                Spacer(Modifier.width(8.dp))
                // Labels are resolved by key through t with the caller's lang; dismiss uses the
                // player_back key.
                Button(onClick = onDismiss) { Text(t("player_back", lang)) }
            }
        }
    }
}

/**
 * Shows the localized "cancel" label by looking up the "cancel" key through t for the given
 * language.
 */
@Composable
private fun playerMessageBoxCancelLabel(lang: Lang) {
    Text(t("cancel", lang))
}

/**
 * Turkish display name for a language code, first letter capitalised.
 * Falls back to the code itself when no distinct name is known.
 */
fun friendlyLanguageName(code: String?): String {
    if (code.isNullOrBlank()) return "\u2014"
    try {
        // The language name is rendered in Turkish. For an unknown code such as "xx", Java returns
        // the code itself, so the check below fails and the raw code is returned.
        val name = Locale(code).getDisplayLanguage(Locale("tr"))
        if (name.isNotBlank() && !name.equals(code, ignoreCase = true)) {
            return name.replaceFirstChar { c -> c.uppercase() }
        }
    } catch (_: Exception) { }
    // Reached when no distinct name was found or when building the Locale threw an exception.
    return code
}

@Composable
fun VideoQualityPicker(
    player: ExoPlayer,
    controller: PlaybackController,
    lang: Lang,
    onDismiss: () -> Unit,
) {
    // The current preference is read once per composition and is only used to mark the selected
    // row with a check mark.
    val active = VideoQualityManager.preference
    // remember has no keys, so the option list is built once while the picker stays composed.
    // Track changes during that time do not refresh it.
    val options = remember { VideoQualityManager.availableOptions(player) }
    // A full-screen, mostly opaque scrim covers the video so the centered panel stands out.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .background(Color(0xFF1A1D22), RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "\u2699\ufe0f " + if (lang == Lang.TR) "Kalite" else "Quality",
                color = Color.White,
            )
            Spacer(modifier = Modifier.height(8.dp))
            options.forEach { opt ->
                val label = when (opt) {
                    VideoQuality.AUTO ->
                        if (lang == Lang.TR) "Otomatik (Önerilen)" else "Auto (Recommended)"
                    VideoQuality.SOURCE -> if (lang == Lang.TR) "Kaynak" else "Source"
                    else -> "${opt.maxHeight}p"
                }
                // The choice is applied to the controller first, and then the picker closes.
                TextButton(onClick = {
                    controller.setVideoQuality(opt)
                    onDismiss()
                }) {
                    Text(label)
                    if (opt == active) Text(" ✓")
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Cancel closes the picker and leaves the quality setting as it was.
            Button(onClick = onDismiss) { Text(t("cancel", lang)) }
        }
    }
}

/*
 * Draws player overlay pickers in Compose: a modal audio-track list over a dimmed full-screen
 * backdrop, plus row labels for video quality choices. The audio picker reads the track options
 * from the given player, hands the chosen one to the caller, then closes itself through the
 * dismiss callback.
 */
/**
 * Marks the current choice twice, with a leading check and the theme's primary color; every other
 * option stays plain white.
 */
@Composable
private fun RowScope.videoQualityOptionLabel(
    quality: VideoQuality,
    selectedQuality: VideoQuality,
    label: String,
) {
    Text(
        (if (quality == selectedQuality) "✓ $label" else label),
        color = if (quality == selectedQuality) MaterialTheme.colorScheme.primary else Color.White,
    )
}

@Composable
private fun RowScope.videoQualityCancelLabel(lang: Lang) {
    Text(t("cancel", lang))
}

@Composable
fun AudioTrackPicker(player: ExoPlayer, lang: Lang, onSelect: (AudioTrackManager.Option) -> Unit, onDismiss: () -> Unit) {
    // With no keys, remember reads the options once when the picker enters composition, so tracks
    // that change while it stays open are not shown.
    val options = remember { AudioTrackManager.options(player) }
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        Column(Modifier.background(Color(0xFF1A1D22), RoundedCornerShape(8.dp)).padding(16.dp)) {
            Text(t("audio_track", lang), color = Color.White)
            Spacer(Modifier.height(8.dp))
            // An empty list still shows a dash, so the panel is never blank.
            if (options.isEmpty()) Text("—", color = Color.White)
            else options.forEach { option ->
                TextButton(onClick = { onSelect(option); onDismiss() }) { audioOptionLabel(option) }
            }
            Spacer(Modifier.height(8.dp))
            Button(onClick = onDismiss) { audioCancelLabel(lang) }
        }
    }
}

/*
 * Draws a full-screen dimmed overlay with a centered panel that lists a player's subtitle choices
 * and passes each click, with onDismiss, to helper actions. Two private row-scoped helpers render
 * an audio option, marking the selected one with a check and the theme's primary color, and a
 * translated cancel label.
 */
@Composable
private fun RowScope.audioOptionLabel(option: AudioTrackManager.Option) {
    // A selected option gets a "✓ " prefix, so "English" becomes "✓ English".
    val text = if (option.selected) "✓ ${option.label}" else option.label
    Text(
        text = text,
        color = if (option.selected) MaterialTheme.colorScheme.primary else Color.White
    )
}

@Composable
private fun RowScope.audioCancelLabel(lang: Lang) {
    Text(text = t("cancel", lang))
}

@Composable
fun SubtitleTrackPicker(
    player: ExoPlayer,
    lang: Lang,
    onDismiss: () -> Unit
) {
    // Read once when the picker is first composed
    val disabled = remember { SubtitleManager.isDisabled(player) }
    // remember has no keys, so this list is not rebuilt if the player's tracks change while the
    // picker stays open.
    val options = remember { SubtitleManager.options(player) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .background(Color(0xFF1A1D22), RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = t("subtitles", lang), color = Color.White)
            Spacer(Modifier.height(8.dp))

            // The off entry always comes first, even when options is empty, and its label is built
            // from the disabled snapshot.
            TextButton(
                onClick = {
                    disableSubtitles(player, onDismiss)
                }
            ) { subtitlesOffLabel(disabled, lang) }

            // With no options, a small dash stands in for the list.
            if (options.isEmpty()) {
                Text(
                    text = "—",
                    color = Color.White,
                    fontSize = 12.sp
                )
            } else {
                options.forEach { opt ->
                    TextButton(
                        onClick = {
                            selectSubtitle(player, opt, onDismiss)
                        }
                    ) { subtitleOptionLabel(opt) }
                }
            }

            Spacer(Modifier.height(8.dp))
            // Done only calls onDismiss and changes no track.
            Button(onClick = onDismiss) { cancelLabel(lang) }
        }
    }
}

/*
 * Supplies the subtitle picker. The two actions apply the choice through SubtitleManager before
 * calling the caller's close callback. The RowScope labels put a check mark before the active
 * entry and tint it with the theme's primary color, leaving the others white. The setters write
 * straight into Compose MutableState holders, so anything reading them recomposes.
 */
// This part holds the subtitle picker's callbacks and labels, and the small
// helpers that set state.

// Turns subtitles off, then closes the picker.
internal fun disableSubtitles(player: ExoPlayer, onClose: () -> Unit) {
    SubtitleManager.disable(player)
    onClose()
}

// Selects the given subtitle track, then closes the picker.
internal fun selectSubtitle(player: ExoPlayer, option: SubtitleManager.Option, onClose: () -> Unit) {
    SubtitleManager.select(player, option)
    onClose()
}

@Composable
internal fun RowScope.subtitlesOffLabel(enabled: Boolean, lang: Lang) {
    var label = t("subtitles_off", lang)
    if (enabled) {
        // Only an active off choice gets the check mark, and the same flag picks the color below.
        label = "\u2713 $label"
    }
    Text(label, color = if (enabled) MaterialTheme.colorScheme.primary else Color.White)
}

@Composable
internal fun RowScope.subtitleOptionLabel(option: SubtitleManager.Option) {
    // Follows the same rule as subtitlesOffLabel, but the active state comes from the option's own
    // selected flag.
    val label = if (option.selected) "\u2713 " + option.label else option.label
    Text(label, color = if (option.selected) MaterialTheme.colorScheme.primary else Color.White)
}

@Composable
internal fun RowScope.cancelLabel(lang: Lang) {
    Text(t("cancel", lang))
}

private fun setSelectedChannel(state: MutableState<Channel?>, channel: Channel?) {
    // Passing null clears the selection, and writing value makes readers of this state recompose.
    state.value = channel
}

private fun setPlayerView(state: MutableState<PlayerView?>, view: PlayerView?) {
    state.value = view
}

internal fun setCurrentPosterUrl(state: MutableState<String>, url: String) {
    state.value = url
}

/*
 * Holds the helpers behind a Compose video player screen. They read and write the screen's
 * MutableState values, move between channels in a list, and build a themed Media3 PlayerView whose
 * key, touch and hover events go to the PlayerUIController. updatePlayerView re-applies
 * state-driven settings to a view that createPlayerView built and stored in playerViewState. A
 * DisposableEffect observer records playback history when the screen is paused, stopped or
 * disposed. A channel switch always sets the current channel and raises the changed flag together,
 * and only when the URL really differs.
 */
// Channel selection callback that does nothing.
internal fun ignoreChannelSelection(channel: Channel) {
}

private fun getCurrentChannel(state: MutableState<Channel>): Channel = state.value

private fun setCurrentChannel(state: MutableState<Channel>, channel: Channel) {
    state.value = channel
}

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

private fun isAudioTrackPickerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setAudioTrackPickerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSubtitlePickerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setSubtitlePickerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isQualityPickerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setQualityPickerVisible(state: MutableState<Boolean>, value: Boolean) {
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

private fun isAtLiveEdge(state: MutableState<Boolean>): Boolean = state.value

private fun setAtLiveEdge(state: MutableState<Boolean>, value: Boolean) {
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
    event: android.view.KeyEvent
): Boolean {
    // Only key-down is acted on; auto-repeat key-downs zap once per repeat, and key-ups fall
    // through unconsumed.
    if (event.action == android.view.KeyEvent.ACTION_DOWN) {
        if (keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_UP) {
            normalPlaybackZap(channelList, currentChannelState, channelChangedState, 1)
            return true
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN) {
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
