/*
 * Turns a channel's STB command into a playable link through the view model, either putting the
 * resolved URL into the selected channel or showing a localized error toast and closing the
 * player.
 */
package com.eltedor.silatvpro

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel

private suspend fun resolveStbChannel(
    vm: MainViewModel,
    ch: Channel,
    context: Context,
    lang: Lang,
    showPlayer: MutableState<Boolean>,
    selectedChannel: MutableState<Channel?>,
) {
    // The caller must pass a channel whose stbCmd is non-null, because the !! throws otherwise.
    val cmd = ch.stbCmd!!
    val link = vm.resolveStbLink(cmd)
    if (link.isNullOrBlank()) {
        Toast.makeText(
            context,
            t("stb_err_link", lang),
            Toast.LENGTH_LONG,
        ).show()
        showPlayer.value = false
    } else {
        selectedChannel.value = ch.copy(url = link, stbCmd = null)
    }
}
