/*
 * Shows a quick-settings icon button whose dropdown menu holds toggles for low-memory mode and
 * night mode, a VPN status row, and shortcuts to device info, Bluetooth settings and home editing,
 * with QsItem drawing each entry. Pressing the button re-reads the VPN state through readVpnState
 * and then expands the menu. The device-info and Bluetooth entries close the menu first, then set
 * the flag that shows DeviceInfoDialog or call openBluetoothSettings. The menu, dialog and VPN
 * state are remembered state owned by QuickSettingsButton.
 */
package com.eltedor.silatvpro.ui.components

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.ui.theme.AppearanceController
import com.eltedor.silatvpro.ui.theme.QuickSettingsRules
import com.eltedor.silatvpro.ui.theme.ThemeController

import kotlinx.coroutines.delay

@Composable
fun QuickSettingsButton(lang: Lang, onEditHome: () -> Unit) {
    val context = LocalContext.current
    var menuExpanded by remember { mutableStateOf(false) }
    var showDeviceInfo by remember { mutableStateOf(false) }
    // Stays UNKNOWN until the button is first pressed, and is re-read on every menu open and on
    // every click of the VPN row.
    var vpnState by remember { mutableStateOf(QuickSettingsRules.VpnState.UNKNOWN) }
    val systemDark = isSystemInDarkTheme()
    // SYSTEM follows the device setting, and BLACK also counts as night, so the night switch shows
    // on in both DARK and BLACK modes; for example, SYSTEM on a dark-themed device gives true.
    val night = when (ThemeController.mode) {
        ThemeController.Mode.DARK -> true
        ThemeController.Mode.LIGHT -> false
        ThemeController.Mode.SYSTEM -> systemDark
        ThemeController.Mode.BLACK -> true
    }

    Box(contentAlignment = Alignment.TopStart) {
        // The VPN state is read before expanding, so the menu opens with the current status rather
        // than the one from the last open.
        IconButton(
            onClick = {
                vpnState = readVpnState(context)
                menuExpanded = true
            },
            modifier = Modifier.semantics {
                contentDescription = t("qs_title", lang)
            },
        ) {
            // No description here because the button's semantics modifier already gives the label.
            Icon(Icons.Filled.Tune, contentDescription = null)
        }
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            val firstFocus = remember { FocusRequester() }
            // Move focus to the first item once the menu is attached, with a short retry.
            LaunchedEffect(Unit) {
                // At most two tries, 60 ms apart, so the wait is up to about 120 ms; an exception
                // from requestFocus counts as a failed try, and after the second failure focus is
                // left where the menu puts it.
                repeat(2) {
                    delay(60)
                    if (runCatching { firstFocus.requestFocus() }.isSuccess) return@LaunchedEffect
                }
            }
            QsItem(
                label = "🧠 " + t("qs_low_memory", lang),
                modifier = Modifier.focusRequester(firstFocus),
                switch = AppearanceController.lowMemory,
                onClick = { AppearanceController.setLowMemory(context, !AppearanceController.lowMemory) },
            )
            // A click passes the current night value to QuickSettingsRules.nightToggleTargetIsDark
            // and stores DARK or LIGHT, so a SYSTEM or BLACK mode is replaced by an explicit mode
            // after the first click.
            QsItem(
                label = "🌙 " + t("qs_night_mode", lang),
                switch = night,
                onClick = {
                    ThemeController.set(
                        context,
                        if (QuickSettingsRules.nightToggleTargetIsDark(night)) ThemeController.Mode.DARK
                        else ThemeController.Mode.LIGHT,
                    )
                },
            )
            // Has no switch, and clicking only refreshes the status while the menu stays open.
            QsItem(
                label = "🔑 VPN: " + t(vpnState.labelKey, lang),
                onClick = { vpnState = readVpnState(context) },
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            // The menu is closed before the flag is set, so the dropdown and the dialog are not
            // shown at the same time.
            QsItem("📺 " + t("qs_device_info", lang), onClick = {
                menuExpanded = false
                showDeviceInfo = true
            })
            QsItem("🎧 " + t("qs_bluetooth", lang), onClick = {
                menuExpanded = false
                openBluetoothSettings(context, lang)
            })
            QsItem("✏️ " + t("qs_edit_home", lang), onClick = {
                menuExpanded = false
                onEditHome()
            })
        }
    }
    if (showDeviceInfo) {
        DeviceInfoDialog(lang, onDismiss = { showDeviceInfo = false })
    }
}

@Composable
private fun QsItem(
    label: String,
    modifier: Modifier = Modifier,
    switch: Boolean? = null,
    onClick: () -> Unit,
) {
    // Each item keeps its own focus flag, which drives both the bold label and tvFocusHighlight.
    var focused by remember { mutableStateOf(false) }
    DropdownMenuItem(
        text = {
            Text(
                label,
                fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium,
            )
        },
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, RoundedCornerShape(8.dp), 1f),
        trailingIcon = switch?.let {
            { Switch(checked = it, onCheckedChange = null) }
        },
    )
}

private fun readVpnState(context: Context): QuickSettingsRules.VpnState {
    // A missing ConnectivityManager or any thrown exception yields null rather than false, and
    // that null is passed on to QuickSettingsRules.vpnState.
    val hasVpn = runCatching {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return@runCatching null
        val active = manager.activeNetwork
        val activeCaps = active?.let(manager::getNetworkCapabilities)
        // The active network is checked first, and otherwise every network is scanned, so a VPN
        // that is not the default network still counts as present.
        if (active != null && activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
            true
        } else {
            manager.allNetworks.any { network ->
                manager.getNetworkCapabilities(network)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }
    }.getOrNull()
    return QuickSettingsRules.vpnState(hasVpn)
}

private fun openBluetoothSettings(context: Context, lang: Lang) {
    val intents = listOf(
        Settings.ACTION_BLUETOOTH_SETTINGS,
        Settings.ACTION_SETTINGS,
    )
    // any stops at the first action that starts; for example, if no Bluetooth settings screen
    // exists, startActivity throws, the catch turns that into false, and the general settings
    // action is tried next. FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context.
    val opened = intents.any { action ->
        runCatching {
            context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrDefault(false)
    }
    // The toast only appears when both actions failed to start.
    if (!opened) {
        Toast.makeText(
            context,
            t("qs_settings_unavailable", lang),
            Toast.LENGTH_SHORT,
        ).show()
    }
}

@Composable
private fun DeviceInfoDialog(lang: Lang, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so the rows are built once each time the dialog enters composition,
    // and the memory figures do not update while it stays open.
    val rows = remember {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memory = ActivityManager.MemoryInfo()
        // If the manager is null or the call throws, MemoryInfo keeps its default zero fields, so
        // formatMemory receives 0 for both free and total memory.
        runCatching { activityManager?.getMemoryInfo(memory) }
        // True only for the seven listed languages, and passed to formatMemory as its second
        // argument.
        val binary = lang == Lang.TR || lang == Lang.DE || lang == Lang.FR || lang == Lang.ES ||
            lang == Lang.IT || lang == Lang.PT || lang == Lang.RU
        val metrics = context.resources.displayMetrics
        // Each pair is a label and a value; the "Android" label is a literal and is not
        // translated.
        listOf(
            t("di_device", lang) to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            "Android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            t("di_memory", lang) to "${QuickSettingsRules.formatMemory(memory.availMem, binary)} ${t("di_free", lang)} / " +
                QuickSettingsRules.formatMemory(memory.totalMem, binary),
            t("di_low_ram", lang) to t(if (activityManager?.isLowRamDevice == true) "di_yes" else "di_no", lang),
            t("di_screen", lang) to "${metrics.widthPixels}×${metrics.heightPixels}",
            t("di_app", lang) to "SilaTV PRO 4.1.7 (47)",
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TvActionButton(t("ok", lang), onClick = onDismiss, primary = true)
        },
        title = {
            Text("📺 " + t("qs_device_info", lang), fontWeight = FontWeight.Bold)
        },
        text = {
            Column {
                // The fixed 150 dp label width lines up the value column across all rows.
                rows.forEach { (label, value) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                    ) {
                        Text(
                            label,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.width(150.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(value, fontWeight = FontWeight.Medium)
                    }
                }
            }
        },
    )
}
