package com.eltedor.silatvpro.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel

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
    private val seekHint: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Only key-down is handled; key-up and other types return false and pass through.
        if (ev.type != KeyEventType.KeyDown) return false
        if (!channelPanelOpen.value) {
            var consumed = false
            when {
                // CH+/CH−: kanal değiştir.
                ev.key == Key.ChannelUp -> { zap(zapChannels, curChannel, zapOverlay, 1); consumed = true }
                ev.key == Key.ChannelDown -> { zap(zapChannels, curChannel, zapOverlay, -1); consumed = true }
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
                zapChannels.getOrNull(panelIndex.value)?.let { zapTo(curChannel, zapOverlay, it) }
                channelPanelOpen.value = false
                return true
            }
            Key.DirectionLeft, Key.DirectionRight -> return true // panel açıkken sol/sağ tuşları yutulur
            else -> return false
        }
    }
}
