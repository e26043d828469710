/*
 * Hands a channel's URL to an external player, shows a long localized toast when none opens it,
 * and hides the in-app player either way.
 */
package com.eltedor.silatvpro

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.player.ExternalPlayerLauncher

fun openInExternalPlayer(
    context: Context,
    ch: Channel,
    lang: Lang,
    showPlayer: MutableState<Boolean>
) {
    if (!ExternalPlayerLauncher.open(context, ch.url)) Toast.makeText(context, t("ext_no_player", lang), Toast.LENGTH_LONG).show()
    showPlayer.value = false
}
