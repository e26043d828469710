/*
 * Chooses how to play a channel from TouchPlaybackRoute.route and the view model's player mode,
 * then shows a player or first resolves a playable address. The resolving branches show a spinner
 * and, on success, pass a copied channel with the new URL to onReplace. On failure they toast and
 * call onDismiss. Internal playback also records the matching channel as the last live channel.
 */
package com.eltedor.silatvpro.ui.touch

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.eltedor.silatvpro.MainViewModel
import com.eltedor.silatvpro.data.AceStreamResolver
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.player.AloulaResolver
import com.eltedor.silatvpro.player.ExternalPlayerLauncher
import com.eltedor.silatvpro.player.PlayerScreen
import com.eltedor.silatvpro.player.YouTubePlayerScreen
import com.eltedor.silatvpro.repository.LastLiveChannelStore
import com.eltedor.silatvpro.ui.dialog.AceStreamDialog

/**
 * Touch playback host. Routes a channel to the matching player and passes
 * the internal player an empty channel list.
 */
@Composable
fun TouchPlaybackHost(
    channel: Channel,
    vm: MainViewModel,
    lang: Lang,
    onReplace: (Channel) -> Unit,
    onDismiss: () -> Unit
) {
    // Read during composition because the effects below need it for toasts and for launching other
    // apps.
    val context = LocalContext.current
    when (TouchPlaybackRoute.route(channel, vm.playerMode)) {
        // Keyed on channel.url, so resolution reruns only when the URL changes. Resolved copies
        // both the URL and the headers into the channel. Failed shows the resolver's message and
        // closes.
        TouchPlaybackRoute.Route.ALOULA -> { Preparing(if (lang == Lang.TR) "Resmî Aloula yayını hazırlanıyor…" else "Preparing the official Aloula stream…"); LaunchedEffect(channel.url) { when (val outcome = AloulaResolver.resolve(channel)) { is AloulaResolver.Result.Resolved -> onReplace(channel.copy(url = outcome.url, httpHeaders = outcome.headers)); is AloulaResolver.Result.Failed -> { Toast.makeText(context, outcome.message, Toast.LENGTH_LONG).show(); onDismiss() } } } }
        TouchPlaybackRoute.Route.ACESTREAM -> AceStreamDialog(channel, lang, onDismiss) { direct -> onReplace(direct) }
        TouchPlaybackRoute.Route.YOUTUBE -> key(channel.url) { YouTubePlayerScreen(channel, onDismiss) }
        // A null or blank link counts as failure. On success, stbCmd is cleared in the copy
        // alongside the new URL.
        TouchPlaybackRoute.Route.STB -> { Preparing(t("stb_resolving", lang)); LaunchedEffect(channel.stbCmd) { val resolved = vm.resolveStbLink(channel.stbCmd!!); if (resolved.isNullOrBlank()) { Toast.makeText(context, t("stb_err_link", lang), Toast.LENGTH_LONG).show(); onDismiss() } else onReplace(channel.copy(url = resolved, stbCmd = null)) } }
        // onDismiss runs whether or not a player opened. The toast appears only when open returns
        // false.
        TouchPlaybackRoute.Route.EXTERNAL -> LaunchedEffect(channel.url) { if (!ExternalPlayerLauncher.open(context, channel.url)) Toast.makeText(context, t("ext_no_player", lang), Toast.LENGTH_LONG).show(); onDismiss() }
        TouchPlaybackRoute.Route.INTERNAL -> {
            // Keyed on identity fields rather than url, so a URL swap for the same channel does
            // not save again.
            LaunchedEffect(channel.name, channel.group, channel.tvgId) {
                // Any exception from lookup or saving is swallowed, so playback still starts.
                runCatching {
                    // Both tvgIds must be non-blank, so two empty ids never match. Otherwise the
                    // lookup falls back to name plus group.
                    val target = vm.channels.firstOrNull { it.tvgId.isNotBlank() && channel.tvgId.isNotBlank() && it.tvgId == channel.tvgId }
                        ?: vm.channels.firstOrNull { it.name == channel.name && it.group == channel.group }
                    // Saves only live channels with no STB command, where neither the target nor
                    // the incoming URL is AceStream.
                    if (target != null && target.isLive && !target.isAceStream && target.stbCmd == null && !AceStreamResolver.isAceStreamUrl(target.url) && !AceStreamResolver.isAceStreamUrl(channel.url)) LastLiveChannelStore.save(target)
                }
            }
            key(channel.url) {
                // Passing an empty zap list means any channel that onZap receives is handed to
                // onReplace.
                PlayerScreen(channel, lang, onDismiss, zapChannels = emptyList(), onZap = { onReplace(it) }, epgPrograms = vm.epgPrograms)
            }
        }
    }
}

/**
 * Full-screen spinner with a caption, shown while the Aloula and STB branches resolve.
 */
@Composable private fun Preparing(text: String) {
    Box(Modifier.fillMaxSize().background(Color(0xFF08090C)), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Color(0xFF9385DE))
            Text(text, color = Color(0xFF9AA0AD))
        }
    }
}
