/*
 * Turns a chosen search result into a playback outcome on IO, then either closes the dialog and
 * hands the channel to onPlay, or keeps the dialog open and shows the failure reason in status.
 */
package com.eltedor.silatvpro.ui.dialog

import android.util.Log

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.ProviderPlayback
import com.eltedor.silatvpro.provider.SourceItem

/** Bir arama sonucunu oynatıcıda açar; başarısız olursa nedenini gösterir. */
suspend fun playSource(
    item: SourceItem,
    onDismiss: () -> Unit,
    onPlay: (Channel) -> Unit,
    hub: ProviderHub,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    val outcome = prepareOutcome(hub, item)
    // Cleared before branching, so the busy flag drops whichever outcome arrives.
    busy.value = false
    when (outcome) {
        is ProviderPlayback.Outcome.Ready -> {
            Log.i(
                "SilaPlay",
                "arama sonucu → Player açılıyor: sağlayıcı=${item.providerId} " +
                    "tür=${outcome.stream.kind} doğrulandı=${outcome.verified}",
            )
            // Dismissing first makes the dialog close before the player is opened.
            onDismiss()
            onPlay(outcome.channel)
        }
        is ProviderPlayback.Outcome.Unavailable -> {
            Log.w(
                "SilaPlay",
                "arama sonucu → Player açılmadı: sağlayıcı=${item.providerId} " +
                    "neden=${outcome.reason}",
            )
            // The dialog stays open and the reason becomes its status text.
            status.value = outcome.reason
        }
    }
}
