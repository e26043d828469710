/*
 * Starts playback of one provider item and reports every result through report, in Turkish or
 * English depending on turkish. A WEB_PLAYER target is refused at once, before any coroutine
 * starts. Any other target launches a coroutine in the caller's scope that runs hub.prepareById on
 * IO. A Ready outcome must pass PlaybackRouting.mediaStreamOf before it goes either to
 * ExternalPlayerLauncher or to onReady. Log lines redact URLs through SensitiveDataRedactor.
 */
package com.eltedor.silatvpro.ui.dialog

import android.content.Context
import android.util.Log

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.player.ExternalPlayerLauncher
import com.eltedor.silatvpro.provider.PlayTarget
import com.eltedor.silatvpro.provider.PlaybackRouting
import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.ProviderPlayback
import com.eltedor.silatvpro.security.SensitiveDataRedactor

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every log line in this function uses this tag, so filtering on it shows one playback attempt
 * from start to end.
 */
const val PLAY_TAG = "SilaPlay"

/**
 * Sağlayıcı kaydı için oynatmayı hazırlar ve sonucuna göre ya oynatıcıyı açar
 * ya da kullanıcıya nedenini [report] ile bildirir.
 *
 * Hazırlama IO'da yapılır; iptal yukarı iletilir. [onReady] yalnız dahili
 * oynatıcı hedefinde, doğrudan bir medya akışı çözüldüğünde çağrılır.
 */
internal fun launchProviderPlayback(
    scope: CoroutineScope,
    hub: ProviderHub,
    providerId: String,
    itemId: String,
    pageTitle: String,
    turkish: Boolean,
    onReady: (Channel) -> Unit,
    report: (String) -> Unit,
    // Oynatma hedefi: varsayılan dahili oynatıcı. Harici oynatıcı seçilirse akış
    // dışarı verilir; Web Player hiç akış almaz.
    target: PlayTarget = PlayTarget.SILATV_PLAYER,
    // Harici oynatıcı açmak için gerekir; yoksa harici aktarım yapılamaz ve
    // bu kullanıcıya bildirilir.
    context: Context? = null,
) {
    // The check runs on the calling thread before scope.launch, so hub is never contacted for this
    // target.
    if (target == PlayTarget.WEB_PLAYER) {
        // Web Player'a akış aktarılmaz: istek yok sayılır ve bildirilir.
        Log.w(
            PLAY_TAG,
            "aktarım: WEB_PLAYER bir akış hedefi değil (sayfa tarayıcıda açılır); istek yok sayıldı",
        )
        report(
            if (turkish) {
                "Web Player sayfanın kendisidir; akış aktarımı yapılmaz."
            } else {
                "Web Player is the page itself; no stream is sent."
            },
        )
        // Returning here also skips the "started" log below, so a refused web request logs only
        // the warning.
        return
    }
    Log.i(PLAY_TAG, "aktarım başladı: sağlayıcı=$providerId kayıt=$itemId hedef=$target")
    // The function returns at once. Once withContext finishes, the code after it runs on the
    // scope's own dispatcher rather than IO, so onReady and report run there.
    scope.launch {
        // The try is an expression: outcome is either the hub's result or the Unavailable built in
        // the generic catch. CancellationException is a subclass of Exception, so its catch must
        // come first. Otherwise a closed screen would turn into an "Unavailable" message.
        val outcome = try {
            withContext(Dispatchers.IO) {
                hub.prepareById(
                    providerId = providerId,
                    itemId = itemId,
                    title = pageTitle,
                )
            }
        } catch (e: CancellationException) {
            // İptal (ekran kapandı) yukarı iletilir; oynatma ya da bildirim yapılmaz.
            Log.w(
                PLAY_TAG,
                "aktarım iptal edildi (ekran kapandı): sağlayıcı=$providerId kayıt=$itemId",
            )
            throw e
        } catch (e: Exception) {
            // Beklenmeyen hata, sağlayıcının açıklamasıyla Unavailable sonucuna çevrilir.
            Log.e(PLAY_TAG, "aktarım: beklenmeyen hata", e)
            // The message from unexpectedMessage becomes the reason used in the Unavailable branch
            // below, so the user sees it with the alternative suggestion.
            ProviderPlayback.Outcome.Unavailable(
                ProviderHub.unexpectedMessage(providerId, e),
            )
        }
        when (outcome) {
            is ProviderPlayback.Outcome.Ready -> {
                // Yalnız doğrudan bir medya akışı oynatıcıya verilir; değilse
                // kullanıcıya bildirilir.
                Log.i(
                    PLAY_TAG,
                    "Player açılıyor: sağlayıcı=$providerId tür=${outcome.stream.kind} " +
                        "doğrulandı=${outcome.verified} url=${SensitiveDataRedactor.url(outcome.channel.url)}",
                )
                // The verified flag is passed along with the stream, and a null result means the
                // resolved address is not a direct media stream.
                val stream = PlaybackRouting.mediaStreamOf(outcome.stream, outcome.verified)
                if (stream == null) {
                    Log.w(
                        PLAY_TAG,
                        "Player açılmadı: çözülen adres bir medya akışı değil (https/sayfa " +
                            "denetimi) url=${SensitiveDataRedactor.url(outcome.channel.url)}",
                    )
                    report(
                        if (turkish) {
                            "Oynatılamadı: kaynağın verdiği adres doğrudan bir video akışı değil."
                        } else {
                            "Could not play: the address from the source is not a direct video stream."
                        },
                    )
                    // This ends only the launched coroutine, so neither the external player nor
                    // onReady is reached.
                    return@launch
                }
                // WEB_PLAYER cannot reach this point because of the early return. Every other
                // non-external target, including the default SILATV_PLAYER, goes to onReady.
                when (target) {
                    // Başarı yalnız harici oynatıcı başlatılabildiğinde bildirilir.
                    PlayTarget.EXTERNAL_PLAYER -> {
                        // The && short-circuits, so a null context skips the open call and gives
                        // opened=false. The user then sees the same "no external player" message
                        // as when the open fails.
                        val opened = context != null &&
                            ExternalPlayerLauncher.open(context, stream.url)
                        // Only the kind and MIME type are logged, never the stream URL.
                        Log.i(
                            PLAY_TAG,
                            "harici oynatıcı: açıldı=$opened tür=${stream.kind} " +
                                "mime=${stream.mimeType}",
                        )
                        report(
                            when {
                                opened -> if (turkish) {
                                    "✓ Harici oynatıcıya gönderildi (${stream.kind})."
                                } else {
                                    "✓ Sent to the external player (${stream.kind})."
                                }
                                else -> if (turkish) {
                                    "Bu cihazda bu akışı (${stream.mimeType}) açabilecek " +
                                        "harici oynatıcı yok (ör. VLC yüklü değil). " +
                                        "VLC'yi Google Play'den kurabilir ya da ▶ SilaTV " +
                                        "Player'ı seçebilirsiniz."
                                } else {
                                    "No external player on this device can open this stream " +
                                        "(${stream.mimeType}) (e.g. VLC is not installed). " +
                                        "Install VLC from Google Play or choose ▶ SilaTV Player."
                                }
                            },
                        )
                    }
                    else -> try {
                        // onReady receives the prepared channel, not stream.url. The stream check
                        // above only decides whether this call happens.
                        onReady(outcome.channel)
                    } catch (e: Exception) {
                        // Açılış hatası, istisnanın sınıf adıyla kullanıcıya bildirilir.
                        Log.e(PLAY_TAG, "Player açılamadı", e)
                        // Only the simple class name is shown, e.g. "Could not open the player:
                        // IllegalStateException". The exception message stays in the log.
                        report(
                            (if (turkish) {
                                "Player açılamadı: "
                            } else {
                                "Could not open the player: "
                            }) + e.javaClass.simpleName,
                        )
                    }
                }
            }
            is ProviderPlayback.Outcome.Unavailable -> {
                // Sağlayıcının verdiği neden, bir alternatif önerisiyle birlikte bildirilir.
                Log.w(
                    PLAY_TAG,
                    "Player açılmadı: sağlayıcı=$providerId kayıt=$itemId " +
                        "neden=${outcome.reason}",
                )
                // The parts are joined with no separator of their own. For reason "Timeout." the
                // English text is "Could not open in the SilaTV player: Timeout. Alternative: use
                // the page's own player."
                report(
                    (if (turkish) {
                        "SilaTV oynatıcısında açılamadı: "
                    } else {
                        "Could not open in the SilaTV player: "
                    }) +
                        outcome.reason +
                        if (turkish) {
                            " Alternatif: sayfadaki kendi oynatıcıyı kullanın."
                        } else {
                            " Alternative: use the page's own player."
                        },
                )
            }
        }
    }
}
