package com.eltedor.silatvpro.ui.dialog

import android.util.Log

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.ProviderPlayback
import com.eltedor.silatvpro.provider.SourceItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun playOnline(
  item: SourceItem,
  onDismiss: () -> Unit,
  onPlay: (Channel) -> Unit,
  lang: Lang,
  hub: ProviderHub,
  busy: MutableState<Boolean>,
  status: MutableState<String>,
) {
  // prepare runs on the IO dispatcher; busy is cleared before branching, so both outcomes end it.
  val out = withContext(Dispatchers.IO) { hub.prepare(item) }
  busy.value = false
  when (out) {
    is ProviderPlayback.Outcome.Ready -> {
      // sonucu logla.
      Log.i("SilaPlay", "arama sonucu → Player açılıyor: sağlayıcı=${item.providerId} tür=${out.stream.kind} doğrulandı=${out.verified}")
      // Closes the dialog first, then passes the channel to onPlay.
      onDismiss(); onPlay(out.channel)
    }
    is ProviderPlayback.Outcome.Unavailable -> {
      Log.w("SilaPlay", "arama sonucu → Player açılmadı: sağlayıcı=${item.providerId} neden=${out.reason}")
      // The dialog stays open and shows the reason after a language-specific prefix.
      status.value = lbl(lang, "SilaTV oynatıcısında açılamadı: ", "Could not open in the SilaTV player: ") + out.reason
    }
  }
}
