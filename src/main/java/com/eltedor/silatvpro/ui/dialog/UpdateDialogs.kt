/*
 * Chooses and draws at most one update-related dialog from three inputs: a release-notes manifest
 * the caller asked to show, a version string for the post-install success notice, and the current
 * UpdateUiState. They are checked in that order, and the first that applies returns early, so a
 * pending release-notes request hides any download or error dialog. Buttons call UpdateManager
 * directly (startDownload, cancelDownload, installVerifiedApk, openInstallPermission) or use
 * callbacks built from the manager; new states come back to this composable through the caller's
 * recomposition. The only local state is the version code of a download the user hid, and it is
 * cleared whenever the state stops being Downloading. ChangesDialog shows one manifest's notes,
 * and formatBytes renders byte counts as megabytes for every size shown.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.eltedor.silatvpro.R
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.ui.components.TvActionButton
import com.eltedor.silatvpro.update.UpdateFormat
import com.eltedor.silatvpro.update.UpdateManager
import com.eltedor.silatvpro.update.UpdateManifest
import com.eltedor.silatvpro.update.UpdateUiState

/**
 * Stateless apart from hiddenDownload; the caller owns every input and must recompose with the new
 * UpdateUiState after each manager call, or the shown dialog will not change.
 */
@Composable
fun UpdateDialogs(
    manager: UpdateManager,
    state: UpdateUiState,
    successVersion: String?,
    lang: Lang,
    requestedChanges: UpdateManifest?,
    onChangesDismissed: () -> Unit,
    onShowChanges: (UpdateManifest) -> Unit,
) {
    // Version code of a download the user sent to the background; its dialog stays hidden until
    // that download ends (cancel, error, retry), so a new download of the same version shows again.
    var hiddenDownload by remember { mutableLongStateOf(-1L) }
    // The effect is declared before the early returns, so it stays in composition even while the
    // changes or success dialog is on top, and the reset still happens.
    val downloading = state is UpdateUiState.Downloading
    // Keyed on the Boolean, so it reruns only when downloading flips; e.g. hide version 42
    // (hiddenDownload = 42), the state becomes Error, the key turns false and the value resets to
    // -1, and a retry of 42 shows its dialog again. Moving from one Downloading state to another
    // keeps the key true and does not reset.
    LaunchedEffect(downloading) { if (!downloading) hiddenDownload = -1L }

    // Release notes take precedence over everything else; returning here also skips the success
    // notice until onChangesDismissed lets the caller clear requestedChanges.
    if (requestedChanges != null) {
        ChangesDialog(requestedChanges, lang, onChangesDismissed)
        return
    }
    // The success notice is checked before the state, so it covers any state dialog until the
    // callback built from DismissSuccessUpdateManager runs.
    if (successVersion != null) {
        AlertDialog(
            onDismissRequest = DismissSuccessUpdateManager(manager),
            title = { Text("SilaTV PRO $successVersion", fontWeight = FontWeight.Bold) },
            text = { Text(t("update_success_message", lang)) },
            confirmButton = {
                TvActionButton(
                    label = t("ok", lang),
                    onClick = DismissSuccessUpdateManager(manager),
                    primary = true,
                )
            },
        )
        return
    }

    // Binding the state to current gives each branch a stable value whose subtype fields
    // (manifest, downloadedBytes, userVisible) can be read inside the dialog lambdas.
    when (val current = state) {
        is UpdateUiState.Available -> {
            // Remembered so the same requester stays attached to the Update now button across
            // recompositions.
            val updateNowFocus = remember { FocusRequester() }
            val context = LocalContext.current
            // Read once per context; orEmpty covers a null versionName, in which case the line
            // below shows just "v".
            val installedVersion = remember(context) {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            }
            // Builds a callback from RequestUpdateNowFocus with the requester and invokes it;
            // keying on versionCode runs it when the dialog first appears and again only if a
            // different version's manifest arrives.
            LaunchedEffect(current.manifest.versionCode) { RequestUpdateNowFocus(updateNowFocus)() }
            // Back or outside taps use the same callback as the Later button, so both leave the
            // dialog the same way.
            Dialog(onDismissRequest = DismissAvailableUpdateManager(manager)) {
                Column(
                    modifier = Modifier
                        .width(560.dp)
                        .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large)
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painter = painterResource(R.drawable.splash_logo),
                        contentDescription = "SilaTV PRO",
                        modifier = Modifier.size(88.dp).clip(RoundedCornerShape(18.dp)),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = t("update_available_title", lang),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "SilaTV PRO ${current.manifest.versionName}",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        text = "${t("current_version", lang)}: v$installedVersion   →   ${t("new_version", lang)}: v${current.manifest.versionName}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(4.dp))
                    // One line holds size, release date and the mandatory or optional label; e.g.
                    // apkSizeBytes 15,728,640 gives "15.0 MB".
                    Text(
                        text = "${current.manifest.apkSizeBytes.formatBytes()}  •  ${current.manifest.releaseDate}  •  ${t(if (current.manifest.mandatory) "mandatory_update" else "optional_update", lang)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The list is drawn only when there are changes; the 190 dp height cap with
                    // verticalScroll keeps long notes from pushing the buttons off screen.
                    if (current.manifest.changes.isNotEmpty()) {
                        Spacer(Modifier.height(14.dp))
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 190.dp)
                                .verticalScroll(rememberScrollState()),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                text = t("whats_new", lang),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            current.manifest.changes.forEach { change ->
                                Text(text = "✓ $change")
                            }
                        }
                    }
                    Spacer(Modifier.height(22.dp))
                    // Both buttons get weight(1f), so they split the row width equally.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        TvActionButton(
                            label = t("later", lang),
                            onClick = DismissAvailableUpdateManager(manager),
                            modifier = Modifier.weight(1f),
                        )
                        // Captures this state's manifest, so the download starts for the version
                        // shown even if the state object is replaced before the click lands.
                        TvActionButton(
                            label = t("update_now", lang),
                            onClick = { manager.startDownload(current.manifest) },
                            modifier = Modifier.weight(1f),
                            focusRequester = updateNowFocus,
                            primary = true,
                        )
                    }
                }
            }
        }

        is UpdateUiState.Downloading -> {
            // Hiding is keyed by version code, so a download of a different version shows its
            // dialog again. hiddenDownload is cleared when the download ends.
            if (hiddenDownload != current.manifest.versionCode) {
                // Dismissing only hides the dialog; no cancel call is made, so the download goes
                // on, exactly as with the continue-in-background button.
                Dialog(onDismissRequest = { hiddenDownload = current.manifest.versionCode }) {
                    // coerceAtLeast(1) keeps the divisor nonzero when totalBytes is 0 (0 / 1 = 0),
                    // and coerceIn keeps the bar within 0..1; e.g. 5,242,880 of 20,971,520 bytes
                    // gives 0.25.
                    val progress = (current.downloadedBytes.toFloat() / current.totalBytes.coerceAtLeast(1L)).coerceIn(0f, 1f)
                    val eta = UpdateFormat.formatEta(current.etaSeconds)
                    // Speed is always shown; the remaining-time part is added only when formatEta
                    // returns a non-empty string, and the parts are joined with a bullet.
                    val speedAndEta = buildList {
                        add(UpdateFormat.formatSpeed(current.speedBytesPerSec))
                        if (eta.isNotEmpty()) add("$eta ${t("eta_remaining", lang)}")
                    }.joinToString("  •  ")
                    Column(
                        modifier = Modifier
                            .width(560.dp)
                            .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large)
                            .padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = t("updating_app", lang),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(20.dp))
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(12.dp))
                        // toInt truncates, so 0.999 shows as 99% and 100% appears only when
                        // progress reaches 1.
                        Text(
                            text = "${(progress * 100).toInt()}%  •  ${current.downloadedBytes.formatBytes()} / ${current.totalBytes.formatBytes()}",
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            speedAndEta,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Shown only while waitingForNetwork is set; the progress text above stays
                        // on screen with the last values.
                        if (current.waitingForNetwork) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "⏳ ${t("waiting_for_network", lang)}",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Spacer(Modifier.height(20.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Cancelling goes through the manager; if the state then leaves
                            // Downloading, the effect at the top clears hiddenDownload.
                            TvActionButton(
                                label = t("cancel", lang),
                                onClick = { manager.cancelDownload() },
                            )
                            TvActionButton(
                                label = t("continue_in_background", lang),
                                onClick = { hiddenDownload = current.manifest.versionCode },
                                primary = true,
                            )
                        }
                    }
                }
            }
        }

        is UpdateUiState.Verifying -> {
            // An empty dismiss callback ignores back presses and outside taps, so this dialog
            // stays until the state moves past Verifying.
            Dialog(onDismissRequest = {}) {
                Column(
                    modifier = Modifier
                        .width(460.dp)
                        .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large)
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(t("verifying_update", lang))
                }
            }
        }

        is UpdateUiState.ReadyToInstall -> {
            // canInstallPackages is asked during composition for the message and the label, and
            // again at click time, so a permission granted in the meantime leads straight to
            // installVerifiedApk instead of opening the permission screen.
            AlertDialog(
                onDismissRequest = DismissReadyUpdateManager(manager),
                title = { Text(t("update_ready", lang), fontWeight = FontWeight.Bold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${t("version", lang)}: ${current.manifest.versionName}")
                        Text("${t("approx_size", lang)}: ${current.manifest.apkSizeBytes.formatBytes()}")
                        Text(t("verified_badge", lang), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                        Text(
                            text = t(if (manager.canInstallPackages()) "install_ready_message" else "unknown_sources_required", lang),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                confirmButton = {
                    TvActionButton(
                        label = t(if (manager.canInstallPackages()) "install_now" else "open_permission", lang),
                        onClick = {
                            if (manager.canInstallPackages()) manager.installVerifiedApk() else manager.openInstallPermission()
                        },
                        primary = true,
                    )
                },
                dismissButton = {
                    TvActionButton(t("later", lang), DismissReadyUpdateManager(manager))
                },
            )
        }

        // UpToDate is matched as an object, without an is check; the dismiss request and OK use
        // the same manager callback.
        UpdateUiState.UpToDate -> {
            AlertDialog(
                onDismissRequest = DismissUpToDateUpdateManager(manager),
                title = { Text(t("update_check", lang)) },
                text = { Text(t("app_up_to_date", lang)) },
                confirmButton = {
                    TvActionButton(t("ok", lang), DismissUpToDateUpdateManager(manager), primary = true)
                },
            )
        }

        is UpdateUiState.Error -> {
            // Errors with userVisible false draw nothing, so the state stays silent until
            // something replaces it; visible ones offer retry or close through manager-built
            // callbacks.
            if (current.userVisible) {
                AlertDialog(
                    onDismissRequest = DismissErrorUpdateManager(manager),
                    title = { Text(t("update_error", lang)) },
                    text = { Text(current.message) },
                    confirmButton = {
                        TvActionButton(t("update_retry", lang), RetryUpdateManager(manager), primary = true)
                    },
                    dismissButton = {
                        TvActionButton(t("close", lang), DismissErrorUpdateManager(manager))
                    },
                )
            }
        }

        else -> Unit
    }
}

/**
 * Both the OK button and a dismiss request call onDismiss, so the caller has one place to clear
 * requestedChanges; with an empty changes list only the release date is shown.
 */
@Composable
private fun ChangesDialog(
    manifest: UpdateManifest,
    lang: Lang,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("SilaTV PRO ${manifest.versionName}", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(manifest.releaseDate, color = MaterialTheme.colorScheme.onSurfaceVariant)
                manifest.changes.forEach { change ->
                    Text("✓ $change", modifier = Modifier.padding(vertical = 4.dp))
                }
            }
        },
        confirmButton = {
            TvActionButton(t("ok", lang), onDismiss, primary = true)
        },
    )
}

/**
 * Always divides by 1024 × 1024 and prints one decimal with an MB suffix, e.g. 1,572,864 → "1.5
 * MB" and 500 → "0.0 MB"; String.format without a locale uses the default one, so the decimal
 * separator may be a comma.
 */
private fun Long.formatBytes(): String =
    String.format("%.1f MB", this.toDouble() / (1024.0 * 1024.0))
