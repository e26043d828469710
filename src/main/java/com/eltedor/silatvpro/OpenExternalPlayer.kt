/*
 * Hands a channel's URL to an external player, showing a localized toast when the launcher reports
 * failure.
 */
package com.eltedor.silatvpro

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.player.ExternalPlayerLauncher

suspend fun openExternalPlayer(
    context: Context,
    channel: Channel,
    lang: Lang,
    showPlayer: MutableState<Boolean>
) {

    if (!ExternalPlayerLauncher.open(context, channel.url)) {
        Toast.makeText(context, t("ext_no_player", lang), Toast.LENGTH_LONG).show()
    }
    // Set on both paths, so the in-app player closes even when no external app opened.
    showPlayer.value = false
}
