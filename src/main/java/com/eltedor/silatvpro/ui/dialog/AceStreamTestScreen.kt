/*
 * Shows a scrollable dialog that diagnoses the external stream engine. On first composition it
 * runs a full diagnostic pass against a sample URL, then renders the result as status cards, a
 * stage-by-stage pipeline, HTTP probe details and the packages it detected. Three remembered
 * states (diag, loading, logLines) are written only by the refresh function (aceStreamTestRefresh,
 * through its per-button aceStreamRefresh* callers). Every action
 * button relaunches refresh after its side effect, so the screen catches up with what the action
 * changed. A separate engine-service panel reads AceEngineManager's state flow and snapshot
 * directly on each composition. Button outcomes are reported through lastAction, and StatusRow and
 * DiagRow lay out label/value pairs.
 */
package com.eltedor.silatvpro.ui.dialog

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.eltedor.silatvpro.data.AceLauncher
import com.eltedor.silatvpro.data.AceStreamManager
import com.eltedor.silatvpro.data.ace.AceEngineManager
import java.io.File
import kotlinx.coroutines.launch

/**
 * AceStream test / tanı ekranı. Tüm tanı bilgisi ekranda gösterilir (logcat gerekmez):
 * uygulama ve AceStream sürümleri, engine servis durumu, genel durum, aşama tablosu,
 * HTTP kontrolü, başlatma denemeleri, rapor kopyalama/dışa aktarma ve son loglar.
 */
@Composable
fun AceStreamTestScreen(
    onDismiss: () -> Unit,
    sampleUrl: String? = null
) {
    // ctx is used for package queries, for the engine managers and for starting activities.
    // Starting an activity from it is paired with FLAG_ACTIVITY_NEW_TASK further down, because ctx
    // is not guaranteed to be an Activity.
    val ctx = LocalContext.current
    // This scope is tied to the dialog's composition. Refreshes launched from buttons are
    // cancelled when the dialog leaves composition, so they stop writing state once it is closed.
    val scope = rememberCoroutineScope()
    // Used only by the copy-report button. It puts the built report on the system clipboard as
    // plain text.
    val clipboard = LocalClipboardManager.current

    // Test için örnek acestream URL
    val sample = sampleUrl ?: "acestream://0123456789abcdef0123456789abcdef01234567"

    // Stays null until the first refresh assigns the result of fullDiagnostics. Later refreshes
    // overwrite it in place rather than clearing it first, so the previous result stays on screen
    // while a new pass runs.
    val diagState = remember { mutableStateOf<AceStreamManager.FullDiag?>(null) }
    val diag by diagState
    // Starts true so the very first frame shows the spinner branch instead of an empty area.
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    // Seeded synchronously, so any logs that already exist are visible before the first diagnostic
    // pass finishes.
    val logLinesState = remember { mutableStateOf(AceStreamManager.recentLogs()) }
    val logLines by logLinesState
    // One line describing the outcome of the last button action. Null hides the line entirely.
    var lastAction by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once each time the dialog enters composition and not on
    // recomposition. A different sampleUrl passed while the dialog is shown is only measured when
    // a button triggers refresh.
    LaunchedEffect(Unit) {
        aceStreamTestRefresh(ctx, sample, loadingState, diagState, logLinesState)
    }

    // Back press or a tap outside the dialog calls onDismiss; the caller decides whether the
    // dialog actually goes away.
    Dialog(onDismissRequest = onDismiss) {
        // The 600dp height cap plus verticalScroll keeps the long report inside a bounded,
        // scrollable card. The background comes before padding so the rounded surface also covers
        // the padded area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 600.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(20.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text("🔍 AceStream Tanı", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(
                "Ekran üstü teşhis — Logcat gerekmez",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(14.dp))

            // ── APK / AceStream sürümleri ──
            val aceVer = remember(ctx) {
                // Computed once per ctx via remember. If the package lookup throws (for example
                // because the package is not installed), the catch yields null and the card shows
                // it as not installed. A missing versionName becomes a dash, and the version code
                // is read through PackageInfoCompat so the long form works on every API level.
                // Installing the package while the dialog is open does not update this card.
                try {
                    // Flags 0 is enough because only versionName and the version code are read
                    // from the result.
                    val pi = ctx.packageManager.getPackageInfo("org.acestream.node", 0)
                    (pi.versionName ?: "—") to PackageInfoCompat.getLongVersionCode(pi).toString()
                } catch (e: Exception) { null }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                    .padding(14.dp)
            ) {
                Text("📺 SılaTV PRO", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // These two app rows are fixed strings; they are not read from the package manager
                // like the engine rows below.
                DiagRow("APK Sürümü", "3.2.0 GOLDEN #2")
                DiagRow("Version Code", "31")
                Spacer(Modifier.height(10.dp))
                Text("⚡ AceStream", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                DiagRow("Paket", "org.acestream.node")
                // The installed-version pair is shown only when the lookup succeeded. Otherwise a
                // single not-installed row replaces both version rows.
                if (aceVer != null) {
                    DiagRow("Kurulu Sürüm", aceVer.first)
                    DiagRow("Version Code", aceVer.second)
                } else {
                    DiagRow("Kurulu Sürüm", "Kurulu değil")
                }
            }
            Spacer(Modifier.height(14.dp))

            // ── Engine servisi (AIDL bind) tanısı + bağlan / bağlantıyı kes butonları ──
            val aceEngineState by AceEngineManager.state.collectAsState()
            // aceEngineState is collected as Compose state, so every emission recomposes this
            // panel. The service enumeration and the snapshot below are plain calls made during
            // composition. They are re-evaluated on every recomposition, whether it comes from a
            // state emission or from refresh changing diag or loading.
            val v2Services = AceEngineManager.enumerateEngineServices(ctx)
            // A snapshot of the bind attempt (chosen package, bind call and return, connection
            // callback, port, timing, last error). It is shown as-is and not stored.
            val v2 = AceEngineManager.diagnosticsSnapshot()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.tertiaryContainer, RoundedCornerShape(12.dp))
                    .padding(14.dp)
            ) {
                Text(
                    "PHASE 1 — Engine Servisi (AIDL bind)",
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )
                Spacer(Modifier.height(4.dp))
                // Displays the state value through its string form, so whatever toString the state
                // type gives appears verbatim.
                Text(
                    "Durum: $aceEngineState",
                    fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )
                Spacer(Modifier.height(8.dp))
                // connect is not awaited. refresh starts right away and may measure before any
                // bind completes, while the status line above still follows the collected state
                // flow.
                Button(onClick = {
                    AceEngineManager.connect(ctx); scope.launch { aceStreamRefreshAfterEngineConnect(ctx, sample, loadingState, diagState, logLinesState) }
                }, modifier = Modifier.fillMaxWidth()) { Text("ENGINE BAĞLAN (v2)") }
                Spacer(Modifier.height(6.dp))
                // Mirrors the connect button: disconnect, then re-measure so the diagnostic cards
                // and logs reflect the change.
                Button(onClick = {
                    AceEngineManager.disconnect(); scope.launch { aceStreamRefreshAfterEngineDisconnect(ctx, sample, loadingState, diagState, logLinesState) }
                }, modifier = Modifier.fillMaxWidth()) { Text("ENGINE BAĞLANTIYI KES (v2)") }
                Spacer(Modifier.height(10.dp))
                Text(
                    "Engine servisi (IAceStreamEngine) export eden paketler (${v2Services.size}):",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )
                // An empty enumeration gets a prominent error-coloured explanation instead of an
                // empty list. The count in the header above reads 0 in that case.
                if (v2Services.isEmpty()) {
                    Text(
                        "❌ HİÇBİRİ — cihazda bağlanabilir AceStream motor servisi YOK. " +
                            "(org.acestream.node kurulu değil / servisi expose etmiyor. " +
                            "co.wuffy.player motor servisi DEĞİL.) → bind imkânsız; " +
                            "bu yüzden state machine ilerlemiyor.",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.error
                    )
                } else {
                    v2Services.forEach { Text("• $it", fontSize = 12.sp, color = MaterialTheme.colorScheme.onTertiaryContainer) }
                }
                Spacer(Modifier.height(8.dp))
                // A null servicePackage means no candidate was chosen, and a placeholder text is
                // shown instead.
                DiagRow("Seçilen paket (bind için)", v2.servicePackage ?: "— (servis bulunamadı)")
                DiagRow("bindService() çağrıldı", if (v2.bindServiceCalled) "✅ EVET" else "❌ HAYIR")
                // bindServiceReturn is a nullable Boolean with three outcomes: null shows a dash,
                // true a check and false a cross.
                DiagRow("bindService() dönüşü",
                    v2.bindServiceReturn?.let { if (it) "✅ true" else "❌ false" } ?: "—")
                DiagRow("onServiceConnected() geldi",
                    if (v2.onServiceConnectedInvoked) "✅ EVET" else "❌ HAYIR")
                DiagRow("Service bound", if (v2.serviceBound) "✅ EVET" else "❌ HAYIR")
                // A port of zero or below is treated as not known and shown as a dash. For
                // example, 0 gives a dash and 6878 gives the number.
                DiagRow("HTTP API port", if (v2.httpApiPort > 0) v2.httpApiPort.toString() else "—")
                DiagRow("Startup süresi", v2.startupTimeMs?.let { "$it ms" } ?: "—")
                DiagRow("Son hata", v2.lastError ?: "—")
            }
            Spacer(Modifier.height(14.dp))

            // Spinner only while the first pass runs, because after that diag is non-null and any
            // earlier result keeps showing during reloads. If neither branch matches, this section
            // draws nothing.
            when {
                loading && diag == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp)); Text("Ölçülüyor…", fontSize = 13.sp)
                }
                diag != null -> {
                    // diag is a delegated var, so Kotlin cannot smart-cast it. It is copied into a
                    // local once it has been checked non-null.
                    val d = diag!!
                    // ── Overall Status ──
                    val status = AceStreamManager.overallStatus(d)
                    val statusColor = when {
                        status.startsWith("🟢") -> MaterialTheme.colorScheme.primary
                        status.startsWith("🟡") -> MaterialTheme.colorScheme.tertiary
                        else -> MaterialTheme.colorScheme.error
                    }
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                            .padding(14.dp)
                    ) {
                        Text("Overall Status", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(4.dp))
                        Text(status, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = statusColor)
                        Spacer(Modifier.height(10.dp))
                        // The Port 6878 row below is derived from engineRunning, the same flag as
                        // the Engine row, so the two always agree. The Player row is a constant.
                        StatusRow("Package", if (d.packageFound) "✅ ${d.foundPackage}" else "❌ eksik")
                        StatusRow("Version", d.version ?: "—")
                        StatusRow("Engine", if (d.engineRunning) "✅ Running" else "❌ Not Running")
                        StatusRow("Port 6878", if (d.engineRunning) "✅ Open" else "❌ Closed")
                        // The resolver is shown as working whenever a content id was parsed out of
                        // the sample URL.
                        StatusRow("Resolver", if (d.parsedContentId != null) "✅ acestream://" else "❌ çözümlenemedi")
                        StatusRow("Player", "Ready")
                    }
                    Spacer(Modifier.height(12.dp))

                    // ── SONUÇ ──
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(10.dp))
                            .padding(12.dp)
                    ) {
                        Text(
                            "SONUÇ",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                        Spacer(Modifier.height(2.dp))
                        // verdict and verdictDetail come straight from the diagnostic result. This
                        // card adds no logic of its own.
                        Text(
                            d.verdict,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            d.verdictDetail,
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                    Spacer(Modifier.height(12.dp))

                    // ── Pipeline (hangi aşamada takıldık?) ──
                    Text(
                        "AKIŞ İZİ — hangi aşamada takılıyor?",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                    // The stage list is derived from d. Each stage carries a name, a PASS, FAIL or
                    // SKIPPED status, an optional duration and a detail line.
                    val stages = AceStreamManager.pipeline(d)
                    stages.forEach { s ->
                        val tag = when (s.status) {
                            // The when covers every StageStatus, so adding a new status value
                            // makes this expression fail to compile until it is handled here.
                            AceStreamManager.StageStatus.PASS -> "✅ PASS"
                            AceStreamManager.StageStatus.FAIL -> "❌ FAIL"
                            AceStreamManager.StageStatus.SKIPPED -> "⏭️ SKIPPED"
                        }
                        // A missing duration gives an empty suffix. For example, elapsedMs 42
                        // gives "  (42 ms)" appended after the tag.
                        val ms = s.elapsedMs?.let { "  ($it ms)" } ?: ""
                        // Only FAIL rows use the error colour. SKIPPED rows stay in the normal
                        // text colour.
                        val statusColor = if (s.status == AceStreamManager.StageStatus.FAIL)
                            MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                            Text(
                                "${s.name}   $tag$ms",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = statusColor
                            )
                            Text(
                                "→ ${s.detail}",
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // The total start-up time comes from the result itself and is not summed from
                    // the stage durations shown above.
                    Text(
                        "Toplam AceStream Başlatma: ${d.totalMs} ms",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.height(8.dp))
                    // Özet + sonraki adım
                    val firstFail = AceStreamManager.firstFailedStage(stages)
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(10.dp))
                            .padding(12.dp)
                    ) {
                        Text("ÖZET", fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSecondaryContainer)
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "RESULT: ${if (firstFail == null) "PASSED (oynatma Player 3.0'da doğrulanır)" else "FAILED"}",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (firstFail == null) MaterialTheme.colorScheme.onSecondaryContainer
                                    else MaterialTheme.colorScheme.error
                        )
                        // The reason repeats the failing stage's name and detail, so only the
                        // first failure is named even when several stages failed.
                        if (firstFail != null) {
                            Text("Reason: ${firstFail.name} → ${firstFail.detail}",
                                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSecondaryContainer)
                        }
                        // The next-step hint is shown in both outcomes, including when every stage
                        // passed.
                        Text(
                            "Next: ${AceStreamManager.nextAction(stages)}",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    }
                    Spacer(Modifier.height(12.dp))

                    // ── Girdi zinciri ──
                    Text("GİRDİ (input) zinciri", fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    // The input chain, from the original list URL through the requested URL and
                    // parsed content id to the final URI and the launch method.
                    DiagRow("Original M3U URL", d.originalUrl)
                    DiagRow("Final URL (istek)", d.httpRequestedUrl)
                    DiagRow("Content ID", d.parsedContentId ?: "❌ AYRIŞTIRILAMADI")
                    DiagRow("Final Playback URI", d.finalPlaybackUri)
                    DiagRow("Launch Method", d.launchMethod)

                    // ── Canlı HTTP kontrolü ──
                    Spacer(Modifier.height(8.dp))
                    Text("YAYIN URL KONTROLÜ (canlı HTTP)", fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    // The actual target is printed in both branches, so a wrong host or port is
                    // visible even when the flag is false.
                    DiagRow("HTTP → 127.0.0.1:6878 ?",
                        if (d.httpGoesToEngine) "✅ EVET (${d.httpTarget})"
                        else "❌ HAYIR (${d.httpTarget})")
                    // Only status 200 gets a check mark. Any other code, or no response at all,
                    // shows a cross next to the raw response text.
                    DiagRow("HTTP Status Code",
                        if (d.httpStatusCode == 200) "✅ ${d.httpResponse}" else "❌ ${d.httpResponse}")
                    DiagRow("Content-Type", d.httpContentType ?: "—")
                    DiagRow("Timeout?", if (d.httpTimedOut) "❌ EVET (yanıt yok)" else "✅ HAYIR")
                    Text("Response Headers:", fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Each raw-data box has its own height cap and scroll state. Long headers
                    // scroll inside the box instead of stretching the outer scrolling column. A
                    // blank value becomes a dash.
                    Text(
                        d.httpHeaders.ifBlank { "—" },
                        fontSize = 10.sp,
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(max = 110.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                            .padding(6.dp)
                            .verticalScroll(rememberScrollState())
                    )
                    Spacer(Modifier.height(4.dp))
                    // The label promises the first 200 bytes, but the box shows whatever text
                    // httpFirstBytes holds, limited here only by the 90dp height cap.
                    Text("İlk 200 byte:", fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        d.httpFirstBytes.ifBlank { "—" },
                        fontSize = 10.sp,
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(max = 90.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                            .padding(6.dp)
                            .verticalScroll(rememberScrollState())
                    )

                    Spacer(Modifier.height(8.dp))
                    Text("ENGINE / TESPİT", fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    // An empty package list joins to an empty string, which ifBlank turns into a
                    // dash.
                    DiagRow("Kontrol edilen paketler", d.checkedPackages.joinToString(", ").ifBlank { "—" })
                    // A negative count means the package manager listing could not be read. Zero
                    // or more is shown as the number.
                    DiagRow("PM görünen paket sayısı",
                        if (d.visiblePackageCount >= 0) "${d.visiblePackageCount}" else "❌ okunamadı")
                    DiagRow("AceStream Package bulundu", if (d.packageFound) "✅ EVET" else "❌ HAYIR")
                    DiagRow("Bulunan Package", d.foundPackage ?: "—")
                    DiagRow("Version", d.version ?: "—")
                    DiagRow("Launch Intent", if (d.launchIntent) "✅ VAR" else "❌ YOK")
                    DiagRow("Resolve Activity", if (d.resolveActivity) "✅ OK" else "❌ FAILED")
                    DiagRow("Engine Running", if (d.engineRunning) "✅ YES" else "❌ NO")
                    // Like the Port 6878 status row, this one is derived from engineRunning and
                    // not from a separate port check.
                    DiagRow("HTTP 6878", if (d.engineRunning) "✅ OPEN" else "❌ CLOSED")
                    DiagRow("Selected Strategy", d.selectedStrategy ?: "— (henüz başlatılmadı)")
                    DiagRow("Reason", d.selectedStrategyReason ?: "—")
                    DiagRow("Playback URI", d.playbackUri)
                    DiagRow("Play Store neden açıldı", d.playStoreReason ?: "—")
                    DiagRow("Son Hata", d.lastError ?: "—")
                    Spacer(Modifier.height(6.dp))
                    // Compares the filtered count with the total the package manager reports. A
                    // negative total prints "?". For example, 2 matches out of 180 visible
                    // packages reads "(2 / 180)".
                    Text(
                        "İçinde 'ace' geçen görünen paketler (${d.visiblePackages.size} / ${if (d.visiblePackageCount >= 0) "${d.visiblePackageCount}" else "?"}):",
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                    // With no matches, the message states that the engine is either not installed
                    // or uses a package name without 'ace', and repeats the total visible count.
                    if (d.visiblePackages.isEmpty()) {
                        Text(
                            "HİÇBİRİ GÖRÜNMÜYOR — QUERY_ALL_PACKAGES ile bile 'ace' geçen paket yok. " +
                            "AceStream gerçekten kurulu değil ya da paket adı 'ace' içermiyor. " +
                            "(PM toplam ${if (d.visiblePackageCount >= 0) "${d.visiblePackageCount}" else "?"} paket görüyor.)",
                            fontSize = 12.sp, color = MaterialTheme.colorScheme.error
                        )
                    } else {
                        d.visiblePackages.forEach { Text("• $it", fontSize = 12.sp) }
                    }
                }
            }

            // Shown after the diagnostic sections and before the action buttons. It persists until
            // another action replaces it.
            lastAction?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
            }

            Spacer(Modifier.height(14.dp))
            // ── Testleri yeniden çalıştır ──
            Button(onClick = { scope.launch { aceStreamRefreshOnRerunTests(ctx, sample, loadingState, diagState, logLinesState) } }, modifier = Modifier.fillMaxWidth()) {
                Text("Testleri yeniden çalıştır")
            }
            // The launch button below passes the engine flag from the last result, defaulting to
            // false before any result exists. The launcher's result goes into lastAction through
            // its string form. For example, with the engine not running the message reads
            // HTTP6878=CLOSED followed by that result.
            Spacer(Modifier.height(8.dp))
            // ── Player 3.0 dışında AceStream ile başlat; ardından tanıyı tazele ──
            Button(onClick = {
                val engineOn = diag?.engineRunning ?: false
                val r = AceLauncher.launch(ctx, sample, engineOn)
                lastAction = "Başlatma denemesi (HTTP6878=${if (engineOn) "OPEN" else "CLOSED"}) → $r"
                scope.launch { aceStreamRefreshAfterLaunch(ctx, sample, loadingState, diagState, logLinesState) }
            }, modifier = Modifier.fillMaxWidth()) {
                Text("AceStream ile başlat (Player 3.0 dışında)")
            }
            // The button below uses openInstallPage's Boolean result to pick the opened/not-opened
            // text. refresh then re-checks whether the package is now visible.
            Spacer(Modifier.height(8.dp))
            // ── Kurulum testi: AceStream kurulum sayfasını açmayı dener ──
            Button(onClick = {
                val opened = AceLauncher.openInstallPage(ctx)
                lastAction = "Play Store/kurulum testi → ${if (opened) "açıldı ✅" else "açılamadı ❌"}"
                scope.launch { aceStreamRefreshAfterInstallPageTest(ctx, sample, loadingState, diagState, logLinesState) }
            }, modifier = Modifier.fillMaxWidth()) {
                Text("Kurulum testi (kurulu değilse Play Store'a yönlendir)")
            }
            // ── Tanı raporu ve başlatma deneyleri (yalnızca tanı ölçüldüyse) ──
            diag?.let { dd ->
                Spacer(Modifier.height(8.dp))
                // dd is the diag value at the time of composition. The report is built from that
                // captured result when the button is clicked, and the message reports its length
                // in characters.
                Button(onClick = {
                    val rep = AceStreamManager.buildReport(ctx, dd)
                    clipboard.setText(AnnotatedString(rep))
                    lastAction = "📋 Tanı raporu panoya kopyalandı (${rep.length} karakter)"
                }, modifier = Modifier.fillMaxWidth()) {
                    Text("Tanı raporunu panoya kopyala")
                }
                // The export button writes to an app-specific external directory. writeText
                // replaces the same file on every export. The FileProvider authority must match a
                // provider declared with the package name plus ".fileprovider", or getUriForFile
                // throws. Any exception from building, writing, resolving the URI or starting the
                // chooser becomes an error message in lastAction.
                Spacer(Modifier.height(8.dp))
                // Raporu uygulamaya özel dış alana yazar ve FileProvider üzerinden paylaşır.
                Button(onClick = {
                    lastAction = try {
                        val rep = AceStreamManager.buildReport(ctx, dd)
                        val dir = File(ctx.getExternalFilesDir(null), "diagnostics").apply { mkdirs() }
                        val file = File(dir, "acestream_diagnostics.txt")
                        file.writeText(rep)
                        val uri = FileProvider.getUriForFile(
                            ctx, "${ctx.packageName}.fileprovider", file)
                        // The report is sent both as an attached stream and as inline text, so a
                        // receiver that ignores attachments still gets the content.
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_SUBJECT, "SilaTV PRO — AceStream Tanı Raporu")
                            putExtra(Intent.EXTRA_TEXT, rep)
                            // Grants the receiving app read access to the content URI. Without it,
                            // the attachment cannot be opened outside this app.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // The chooser lets the user pick a target each time. NEW_TASK is added
                        // because ctx may not be an Activity context.
                        ctx.startActivity(
                            Intent.createChooser(send, "Tanı raporunu dışa aktar")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        "⤴ Rapor dışa aktarıldı → ${file.name}"
                    } catch (e: Exception) {
                        "❌ Dışa aktarma hatası: ${e.message}"
                    }
                }, modifier = Modifier.fillMaxWidth()) {
                    Text("Tanı raporu dosyasını dışa aktar (uzaktan tanı)")
                }
                // The experiment button reports its results only through the log buffer, which is
                // why it relaunches refresh to pull fresh log lines.
                Spacer(Modifier.height(8.dp))
                // ── Launch A/B/C deneyi; sonuçlar "Son loglar" alanına düşer ──
                Button(onClick = {
                    AceLauncher.launchExperiment(ctx, sample)
                    lastAction = "🧪 Launch A/B/C denemesi çalıştı — sonuç 'Son loglar'da (A=eski+paket, B=eski paketsiz, C=modern start_content). Kopyala ile gönder."
                    scope.launch { aceStreamRefreshAfterLaunchExperiment(ctx, sample, loadingState, diagState, logLinesState) }
                }, modifier = Modifier.fillMaxWidth()) {
                    Text("ENGINE'İ BAŞLATIP DENE (Launch A/B/C)")
                }
                // The minimal launcher also writes its outcome only to the logs. lastAction just
                // points the user there, and refresh brings the lines in.
                Spacer(Modifier.height(8.dp))
                // ── Minimal başlatıcı: ham URL → ACTION_VIEW (paketsiz) ──
                Button(onClick = {
                    AceLauncher.launchMinimal(ctx, sample)
                    lastAction = "🧪 Minimal başlatıcı çalıştı — ham URL → ACTION_VIEW (paketsiz). Sonuç 'Son loglar'da: Resolved Activity / Package / Component / Result."
                    scope.launch { aceStreamRefreshAfterMinimalLaunch(ctx, sample, loadingState, diagState, logLinesState) }
                }, modifier = Modifier.fillMaxWidth()) {
                    Text("Minimal başlatıcı (sadece ham URL + ACTION_VIEW)")
                }
            }

            // The header count is the full log size, while the box below shows at most the last 80
            // lines.
            Spacer(Modifier.height(16.dp))
            // ── Son loglar ──
            Text("Son loglar (${logLines.size}):", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 160.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                    .padding(8.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // An empty log buffer shows a placeholder rather than an empty grey box.
                if (logLines.isEmpty()) {
                    Text("(henüz log yok)", fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    logLines.takeLast(80).forEach { Text(it, fontSize = 10.sp) }
                }
            }

            Spacer(Modifier.height(16.dp))
            // Closing calls the same onDismiss as a back press or an outside tap.
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = testCloseLabel)
        }
    }
}

/** Tanıyı yeniden ölçer ve son logları tazeler (test ekranının yenilemesi). */
internal suspend fun aceStreamTestRefresh(
    ctx: Context,
    sample: String,
    loading: MutableState<Boolean>,
    diag: MutableState<AceStreamManager.FullDiag?>,
    logLines: MutableState<List<String>>,
) {
    // Order matters here. loading goes true, then the suspending diagnostic pass runs, then
    // the logs are re-read so entries written during the pass are included. Pressing buttons
    // quickly can start several refreshes at once, and whichever finishes last decides what is
    // shown.
    loading.value = true
    diag.value = AceStreamManager.fullDiagnostics(ctx, sample)
    // Read after fullDiagnostics rather than before, so the log view includes whatever the
    // pass itself logged.
    logLines.value = AceStreamManager.recentLogs()
    loading.value = false
}

/**
 * A single-line pair: the label sits on the left and the value is pushed to the right by
 * SpaceBetween. Top alignment keeps both texts aligned when a value wraps. Suited to short values.
 */
@Composable
private fun StatusRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Stacks the label above the value, so long values such as URLs and header dumps get the full row
 * width to wrap.
 */
@Composable
private fun DiagRow(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 14.sp)
    }
}
