/*
 * Shows a channel full screen. While it is composed it hides the system bars and restores them on
 * dispose. It builds a callback that hands a stream URL to an outside video app through a chooser.
 * Playback, zapping, EPG and dead-channel reporting are left to NormalPlayback, drawn over a black
 * full-size box.
 */
package com.eltedor.silatvpro.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.EpgProgram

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
        onDispose { ctrl?.show(WindowInsetsCompat.Type.systemBars()) }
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
