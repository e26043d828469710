/*
 * Runs an AceStream channel through a gate dialog and shows the matching dialog while it works and
 * once it has a result. detectAndLaunch does the work and reports back only through setter
 * lambdas, which update four url-keyed state flags in AceStreamDialog. The first run comes from a
 * LaunchedEffect and later runs come from the retry button. detectAndLaunch first asks AceLauncher
 * to hand the stream to the Ace Player. If that does not succeed and an engine service is found,
 * it tries in-app playback instead. While checking is true, AcePreparingDialog cycles its step
 * texts. After that, the gate shows an install prompt, a retry prompt, or nothing.
 */
package com.eltedor.silatvpro.ui.dialog

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.eltedor.silatvpro.data.AceLauncher
import com.eltedor.silatvpro.data.ace.AceEngineManager
import com.eltedor.silatvpro.data.ace.AceStreamController
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Single log tag used by every Log call in this file.
 */
private const val TAG = "AceStream"

/**
 * Engine tespit edilir → dahili Ace Player ile oynatılır.
 * Engine yoksa kurulum diyaloğu, başlatma başarısızsa yeniden dene / iptal diyaloğu gösterilir.
 * When the Ace Player cannot take over but the engine's service is there, the engine session plays
 * the channel in the app's own player ([onPlayInApp]).
 */
@Composable
fun AceStreamDialog(
    channel: Channel,
    lang: Lang,
    onDismiss: () -> Unit,
    onPlayInApp: (Channel) -> Unit = {}
) {
    val context = LocalContext.current
    // The retry onClick is not a suspend context, so it needs this composition-bound scope to call
    // detectAndLaunch.
    val scope = rememberCoroutineScope()

    // These four flags are keyed on channel.url, so a new channel resets them to the checking
    // state. checking starts true so the first frame shows the progress dialog rather than the
    // install prompt.
    var checking by remember(channel.url) { mutableStateOf(true) }
    var installed by remember(channel.url) { mutableStateOf(false) }
    var launchFailed by remember(channel.url) { mutableStateOf(false) }
    var failReason by remember(channel.url) { mutableStateOf<String?>(null) }

    // Not keyed on the url, so an open test screen stays open across a channel change.
    var showTest by remember { mutableStateOf(false) }
    val installRequester = remember { FocusRequester() }

    // Keyed on the url, so a new channel cancels the running detection and starts a fresh one.
    LaunchedEffect(channel.url) {
        detectAndLaunch(
            channel = channel,
            context = context,
            onDismiss = onDismiss,
            setChecking = { checking = it },
            setLaunchFailed = { launchFailed = it },
            setFailReason = { failReason = it },
            setInstalled = { installed = it },
            onPlayInApp = onPlayInApp
        )
    }

    // The early return keeps the install and retry dialogs out of composition while detection
    // runs.
    if (checking) {
        AcePreparingDialog(lang = lang, onDismiss = onDismiss)
        return
    }

    // Reached both after a Success and after in-app playback. The in-app path calls onPlayInApp
    // instead of onDismiss, so the caller decides when this gate goes away.
    if (installed && !launchFailed) {
        // Ace Player açığı; bu Dialog composition içinde kalmasın
        return
    }

    // Only two states get here: installed false (EngineNotInstalled) or launchFailed true
    // (Failed).
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (!installed) {
                // Engine yok (gerçek "not installed" durumu) → kurulum diyalogu
                Text(
                    text = t("ace_required", lang),
                    textAlign = TextAlign.Center,
                    fontSize = 16.sp
                )
                Spacer(Modifier.height(16.dp))
                Row {
                    // openInstallPage's result is only logged, and the prompt stays open after the
                    // click.
                    Button(
                        onClick = {
                            Log.d(TAG, "Install button clicked")
                            Log.w(TAG, "Play Store/APK AÇILIYOR — KOŞUL: kullanıcı 'Yükle'ye bastı ve Engine tespit EDİLEMEDİ (detect.installed=false). openInstallPage() bu koşulda çağrılır.")
                            val ok = AceLauncher.openInstallPage(context)
                            Log.i(TAG, "openInstallPage sonucu = $ok")
                        },
                        modifier = Modifier.focusRequester(installRequester)
                    ) { Text(t("install", lang)) }
                    Spacer(Modifier.width(12.dp))
                    Button(onClick = onDismiss) { Text(t("cancel", lang)) }
                    Spacer(Modifier.width(12.dp))
                    Button(onClick = { showTest = true }) {
                        Icon(Icons.Default.BugReport, contentDescription = "AceStream Test")
                    }
                }
                // Açılışta odağı 'Yükle' butonuna ver
                LaunchedEffect(Unit) {
                    // With a Unit key this runs once each time the install branch enters
                    // composition.
                    requestInstallFocus(installRequester)
                }
            } else {
                // Engine VAR ama dahili oynatıcı açılamadı → yeniden dene / iptal
                Text(
                    text = t("ace_launch_failed", lang),
                    textAlign = TextAlign.Center,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = t("ace_launch_failed_hint", lang),
                    textAlign = TextAlign.Center,
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Teşhis için hata sebebi satırı
                failReason?.takeIf { it.isNotBlank() }?.let { reason ->
                    Spacer(Modifier.height(8.dp))
                    // Long reasons are cut to two lines.
                    Text(
                        text = reason,
                        textAlign = TextAlign.Center,
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        maxLines = 2
                    )
                }
                Spacer(Modifier.height(16.dp))
                Row {
                    // Setting checking before the coroutine starts swaps in the progress dialog on
                    // the next frame. detectAndLaunch then resets the same flags again itself.
                    Button(
                        onClick = {
                            Log.d(TAG, "Retry button clicked")
                            launchFailed = false
                            failReason = null
                            checking = true
                            scope.launch {
                                // This coroutine belongs to the remembered scope, so it is
                                // cancelled if AceStreamDialog leaves composition.
                                detectAndLaunch(
                                    channel = channel,
                                    context = context,
                                    onDismiss = onDismiss,
                                    setChecking = { checking = it },
                                    setLaunchFailed = { launchFailed = it },
                                    setFailReason = { failReason = it },
                                    setInstalled = { installed = it },
                                    onPlayInApp = onPlayInApp
                                )
                            }
                        }
                    ) { Text(t("retry", lang)) }
                    Spacer(Modifier.width(12.dp))
                    Button(onClick = onDismiss) { Text(t("cancel", lang)) }
                    Spacer(Modifier.width(12.dp))
                    Button(onClick = { showTest = true }) {
                        Icon(Icons.Default.BugReport, contentDescription = "AceStream Test")
                    }
                }
            }
        }
    }

    // Composed after the gate. Because of the early returns, it can only appear over the install
    // or retry dialog.
    if (showTest) {
        AceStreamTestScreen(onDismiss = { showTest = false }, sampleUrl = channel.url)
    }
}

/**
 * Reports its outcome only through the setter lambdas, so it can run from a LaunchedEffect or a
 * plain coroutine. Each path below ends with setChecking(false), and the in-app path and the
 * Success and Failed branches also set installed to true.
 */
internal suspend fun detectAndLaunch(
    channel: Channel,
    context: Context,
    onDismiss: () -> Unit,
    setChecking: (Boolean) -> Unit,
    setLaunchFailed: (Boolean) -> Unit,
    setFailReason: (String?) -> Unit,
    setInstalled: (Boolean) -> Unit,
    onPlayInApp: (Channel) -> Unit = {}
) {
    Log.i(TAG, "AceStream selected (resmî model → dahili Ace Player): ${channel.name}")
    // Resetting first makes a retry start from the same state as the first run.
    setChecking(true)
    setLaunchFailed(false)
    setFailReason(null)

    val result = AceLauncher.startContentOfficial(context, channel.url)
    // No hand-off to the Ace Player, but the engine's service is there: the engine plays the
    // stream through its HTTP API and the app's own player takes the playback URL.
    if (result !is AceLauncher.Result.Success && AceEngineManager.enumerateEngineServices(context).isNotEmpty()) {
        val inApp = AceStreamController.startPlayback(context, channel)
        if (inApp is AceStreamController.StartResult.Playable) {
            Log.i(TAG, "Uygulama içi oynatma (engine HTTP API) → ${channel.name}")
            setInstalled(true)
            setChecking(false)
            // The handed-over channel carries the engine's playback URL and is no longer flagged
            // as AceStream. Together with installed true and launchFailed false, this leaves the
            // gate rendering nothing.
            onPlayInApp(channel.copy(url = inApp.url, isAceStream = false))
            return
        }
    }
    when (result) {
        is AceLauncher.Result.Success -> {
            Log.i(TAG, "PLAYING → dahili Ace Player devraldı → gateway kapanıyor")
            setInstalled(true)
            setChecking(false)
            // Only the Success branch closes the gate itself.
            onDismiss()
        }
        is AceLauncher.Result.EngineNotInstalled -> {
            Log.w(TAG, "EngineNotInstalled → engine yok → kurulum diyaloğu")
            // installed false selects the install prompt in AceStreamDialog.
            setInstalled(false)
            setChecking(false)
        }
        is AceLauncher.Result.Failed -> {
            Log.w(TAG, "Başlatma başarısız: ${result.reason}")
            setInstalled(true)
            setChecking(false)
            // Engine var ama dahili oynatıcı açılamadı → yeniden dene / iptal diyaloğu
            setLaunchFailed(true)
            // The reason is shown under the hint only when it is not blank.
            setFailReason(result.reason)
        }
    }
}

/**
 * Engine tespiti ve oynatıcı açılışı sürerken gösterilen ilerleme diyaloğu.
 * Adım metinleri sırayla döngüyle değişir.
 */
@Composable
private fun AcePreparingDialog(lang: Lang, onDismiss: () -> Unit) {
    // Text keys passed to t, shown one at a time by index.
    val steps = remember {
        listOf("ace_preparing", "ace_connecting", "ace_starting")
    }
    var idx by remember { mutableStateOf(0) }
    LaunchedEffect(Unit) {
        // Her 1400 ms'de bir sonraki adıma geç, sonda başa dön
        while (true) {
            delay(1400)
            // With three steps, idx goes 0, 1, 2 and then (2 + 1) % 3 = 0. The loop stops when
            // LaunchedEffect cancels it as the dialog leaves composition.
            idx = (idx + 1) % steps.size
        }
    }

    // Dismissing here calls the caller's onDismiss. Detection keeps running until AceStreamDialog
    // itself leaves composition.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 3.dp
            )
            Spacer(Modifier.height(18.dp))
            Text(
                text = t(steps[idx], lang),
                textAlign = TextAlign.Center,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
