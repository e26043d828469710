/*
 * Runs a fixed sequence of network checks through NetworkDiagnostics inside a near full-screen
 * dialog and shows each result as soon as its step ends. runTest resets all result state, then
 * calls the steps one after another in a coroutine tied to this composable. After each call it
 * sets a per-metric done flag, which switches that row from a dash to a value or an "unavailable"
 * text. The internet check decides whether the rest runs: with no connection, the public IP, ping,
 * speed and quality steps are skipped. The private helpers format speeds, draw cards and rows, and
 * map the Quality enum to a label and a color.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.eltedor.silatvpro.engine.NetworkDiagnostics
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.ui.components.TvActionButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Status colors shared by the connection row, the error card and the quality row; qualityColor
 * below decides which quality level gets which one.
 */
private val DiagGreen = Color(0xFF43A047)
private val DiagAmber = Color(0xFFFB8C00)
private val DiagRed = Color(0xFFE53935)

/**
 * Ağ hız testi ekranı. Test otomatik başlar; yerel IP, internet durumu, genel IP,
 * ping, indirme, yükleme hızı ve bağlantı kalitesi gösterilir. Yeniden dene düğmesi testi tekrar çalıştırır.
 */
@Composable
fun NetworkDiagnosticsScreen(lang: Lang, onDismiss: () -> Unit) {
    // Leaving composition cancels this scope and with it any running test, which the
    // CancellationException branch in runTest lets through.
    val scope = rememberCoroutineScope()
    // Remembered so one formatter is kept across recompositions; it uses the device locale and
    // only builds the "last test" timestamp.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }

    // UI durumu
    var running by remember { mutableStateOf(false) }
    // Name of the step in progress; it is drawn only while running is true, so a stale value after
    // a run is never visible.
    var stepLabel by remember { mutableStateOf("") }
    // Localized message for the error card; it is set when there is no connection or when a step
    // throws, and cleared at the start of every run.
    var error by remember { mutableStateOf<String?>(null) }

    // Three states: null before the check ends shows a dash in the normal text color, while true
    // or false picks both the text and the color.
    var internet by remember { mutableStateOf<Boolean?>(null) }
    var localIp by remember { mutableStateOf<String?>(null) }
    // Each done flag separates "not measured yet" (dash) from "measured but got null"
    // (net_unavailable), which the nullable value alone cannot tell apart; e.g. localIpDone true
    // with localIp null shows the unavailable text.
    var localIpDone by remember { mutableStateOf(false) }
    var publicIp by remember { mutableStateOf<String?>(null) }
    var publicIpDone by remember { mutableStateOf(false) }
    var pingMs by remember { mutableStateOf<Long?>(null) }
    var pingDone by remember { mutableStateOf(false) }
    var downloadMbps by remember { mutableStateOf<Double?>(null) }
    var downloadDone by remember { mutableStateOf(false) }
    var uploadMbps by remember { mutableStateOf<Double?>(null) }
    var uploadDone by remember { mutableStateOf(false) }
    // UNKNOWN also means "not computed yet"; the quality row then shows a dash with the default
    // color.
    var quality by remember { mutableStateOf(NetworkDiagnostics.Quality.UNKNOWN) }
    // Not cleared when a run starts, so the previous timestamp stays on screen during a retry and
    // after a run that throws.
    var lastTestAt by remember { mutableStateOf<String?>(null) }

    // Returns at once while running is true; otherwise it starts one coroutine that clears all
    // results and then walks the steps in order.
    fun runTest() {
        if (running) return
        scope.launch {
            // Every result and done flag is reset before any step, so a retry starts from dashes
            // instead of showing old values next to new ones.
            running = true
            error = null
            internet = null
            localIp = null; localIpDone = false
            publicIp = null; publicIpDone = false
            pingMs = null; pingDone = false
            downloadMbps = null; downloadDone = false
            uploadMbps = null; uploadDone = false
            quality = NetworkDiagnostics.Quality.UNKNOWN
            try {
                // 1) Yerel IP
                stepLabel = t("net_local_ip", lang)
                // Each step sets stepLabel before its call and its done flag after it, so the
                // spinner text names the step in progress and rows fill in one by one.
                localIp = NetworkDiagnostics.localIpAddress()
                localIpDone = true
                // 2) İnternet bağlantısı
                stepLabel = t("net_internet", lang)
                // Only this result gates the later steps; false jumps straight to the no-internet
                // branch.
                val connected = NetworkDiagnostics.isInternetConnected()
                internet = connected
                if (connected) {
                    // 3) Genel IP
                    stepLabel = t("net_public_ip", lang)
                    publicIp = NetworkDiagnostics.publicIpAddress()
                    publicIpDone = true
                    // 4) Ping
                    stepLabel = t("net_ping", lang)
                    pingMs = NetworkDiagnostics.measurePingMs()
                    pingDone = true
                    // 5) İndirme hızı
                    stepLabel = t("net_download", lang)
                    downloadMbps = NetworkDiagnostics.measureDownloadMbps()
                    downloadDone = true
                    // 6) Yükleme hızı
                    stepLabel = t("net_upload", lang)
                    uploadMbps = NetworkDiagnostics.measureUploadMbps()
                    uploadDone = true
                    // 7) Bağlantı kalitesi
                    quality = NetworkDiagnostics.quality(downloadMbps)
                    // The timestamp is written only when a run reaches the end of either branch,
                    // never after an exception.
                    lastTestAt = dateFormat.format(Date(System.currentTimeMillis()))
                } else {
                    error = t("net_no_internet", lang)
                    lastTestAt = dateFormat.format(Date(System.currentTimeMillis()))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure stops the remaining steps: finished rows keep their values,
                // the rest stay dashes, and no timestamp is written.
                error = t("net_error", lang)
            } finally {
                // Runs on every outcome, including cancellation, so the spinner hides and runTest
                // accepts a new call again.
                running = false
            }
        }
    }

    // Test otomatik başlar
    LaunchedEffect(Unit) { runTest() }

    // Turning off the platform default width lets the Box's 92 percent sizing below set the dialog
    // size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.92f)
                .background(MaterialTheme.colorScheme.background, RoundedCornerShape(20.dp))
                .padding(24.dp),
        ) {
            // Vertical scrolling keeps every row and the buttons reachable when the dialog is
            // shorter than its content.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("\uD83D\uDE80 ${t("speed_test", lang)}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    t("speed_test_desc", lang),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Adım göstergesi
                if (running) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "${t("net_measuring", lang)}  $stepLabel",
                            fontSize = 14.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // The error card is drawn above the results card, which still shows whatever
                // finished before the failure.
                if (error != null) {
                    DiagCard {
                        Text("\u26A0 ${error}", fontSize = 15.sp, color = DiagRed, fontWeight = FontWeight.SemiBold)
                    }
                }

                // Sonuç kartı
                DiagCard {
                    // internet is a Boolean?, so these when blocks cover all three states without
                    // an else branch.
                    val connectedText = when (internet) {
                        true -> t("connected", lang)
                        false -> t("not_connected", lang)
                        null -> "—"
                    }
                    val connectedColor = when (internet) {
                        true -> DiagGreen
                        false -> DiagRed
                        null -> MaterialTheme.colorScheme.onSurface
                    }
                    MetricRow("\uD83C\uDF10", t("net_internet", lang), connectedText, connectedColor)
                    MetricRow(
                        "\uD83C\uDFE0",
                        t("net_local_ip", lang),
                        if (!localIpDone) "—" else (localIp ?: t("net_unavailable", lang)),
                    )
                    MetricRow(
                        "\uD83C\uDF0D",
                        t("net_public_ip", lang),
                        if (!publicIpDone) "—" else (publicIp ?: t("net_unavailable", lang)),
                    )
                    MetricRow(
                        "\u26A1",
                        t("net_ping", lang),
                        if (!pingDone) "—" else (pingMs?.let { "$it ms" } ?: t("net_unavailable", lang)),
                    )
                    MetricRow(
                        "\u2B07",
                        t("net_download", lang),
                        if (!downloadDone) "—" else mbps(lang, downloadMbps),
                    )
                    MetricRow(
                        "\u2B06",
                        t("net_upload", lang),
                        if (!uploadDone) "—" else mbps(lang, uploadMbps),
                    )
                    // For UNKNOWN, qualityColor returns Color.Unspecified, which MetricRow
                    // replaces with the theme's onSurface color.
                    MetricRow(
                        "\uD83D\uDCF6",
                        t("net_quality", lang),
                        if (quality != NetworkDiagnostics.Quality.UNKNOWN) qualityText(quality, lang) else "—",
                        qualityColor(quality),
                    )
                }

                if (lastTestAt != null) {
                    Text(
                        "${t("net_last_test", lang)}: $lastTestAt",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Spacer(Modifier.height(4.dp))
                // Alt butonlar
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Retry calls the same runTest as the automatic start, so it does nothing
                    // while a run is active.
                    TvActionButton("\uD83D\uDD01 ${t("net_retry", lang)}", { runTest() }, isPrimary = true)
                    TvActionButton(t("close", lang), onDismiss)
                }
            }
        }
    }
}

/**
 * Formats with one decimal and Locale.US, so the separator is always a dot; e.g. 12.345 becomes
 * "12.3 Mbps", and null becomes the localized unavailable text.
 */
private fun mbps(lang: Lang, value: Double?): String =
    value?.let { "%.1f Mbps".format(Locale.US, it) } ?: t("net_unavailable", lang)

/**
 * Full-width rounded panel in the surfaceVariant color, used for both the error message and the
 * results.
 */
@Composable
private fun DiagCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * The weighted spacer pushes the value to the right edge; the value is kept to one line and cut
 * with an ellipsis, and an unspecified color falls back to onSurface.
 */
@Composable
private fun MetricRow(icon: String, label: String, value: String, valueColor: Color = Color.Unspecified) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = if (valueColor == Color.Unspecified) MaterialTheme.colorScheme.onSurface else valueColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * UNKNOWN returns the same dash the screen uses for unfinished rows, although the quality row
 * already shows a dash before calling this.
 */
private fun qualityText(q: NetworkDiagnostics.Quality, lang: Lang): String = when (q) {
    NetworkDiagnostics.Quality.EXCELLENT -> t("net_quality_excellent", lang)
    NetworkDiagnostics.Quality.GOOD -> t("net_quality_good", lang)
    NetworkDiagnostics.Quality.FAIR -> t("net_quality_fair", lang)
    NetworkDiagnostics.Quality.POOR -> t("net_quality_poor", lang)
    NetworkDiagnostics.Quality.UNKNOWN -> "—"
}

/**
 * EXCELLENT and GOOD share green; UNKNOWN returns Unspecified so MetricRow falls back to the theme
 * color.
 */
private fun qualityColor(q: NetworkDiagnostics.Quality): Color = when (q) {
    NetworkDiagnostics.Quality.EXCELLENT, NetworkDiagnostics.Quality.GOOD -> DiagGreen
    NetworkDiagnostics.Quality.FAIR -> DiagAmber
    NetworkDiagnostics.Quality.POOR -> DiagRed
    NetworkDiagnostics.Quality.UNKNOWN -> Color.Unspecified
}
