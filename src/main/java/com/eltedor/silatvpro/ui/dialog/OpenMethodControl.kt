/*
 * Composable settings row that shows the current open mode and switches it between in-app and
 * external on each press. It reads the starting mode from the preference object supplied by
 * SourceRegistryHolder and writes every change back to it. It then reports each change to the
 * caller.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.provider.OpenMode
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder
import com.eltedor.silatvpro.ui.components.TvActionButton

/**
 * A toggle that flips the global [OpenMode] between [OpenMode.IN_APP]
 * (default) and [OpenMode.EXTERNAL]. The caller supplies [onChanged] so
 * the host can update its local UI state if it needs to, but the
 * function itself persists via the registry's
 * [com.eltedor.silatvpro.provider.BrowserPreference].
 */
@Composable
fun OpenMethodControl(
    lang: Lang,
    onChanged: (OpenMode) -> Unit = {},
) {
    val ctx = LocalContext.current
    // Without keys, remember looks up the preference only once and reuses it for as long as the
    // control stays composed.
    val pref = remember { SourceRegistryHolder.browserPreference(ctx) }
    // The mode is read from the preference only once and held locally. A change made to the
    // preference elsewhere will not show here while this control stays composed.
    var mode by remember { mutableStateOf(pref.mode) }
    val isTr = lang == Lang.TR

    Column(modifier = Modifier.fillMaxWidth()) {
        // Turkish text is used only when lang is TR; every other Lang value gets English.
        val label = buildString {
            append("🧭 ")
            append(if (isTr) "Açma yöntemi: " else "Open method: ")
            append(if (isTr) mode.tr else mode.en)
        }
        // A press with IN_APP gives EXTERNAL, and any other mode gives IN_APP. The new mode is
        // saved to the preference before the local state changes, which redraws the label, and the
        // caller hears of it last.
        TvActionButton(
            text = label,
            onClick = {
                val next = if (mode == OpenMode.IN_APP) OpenMode.EXTERNAL else OpenMode.IN_APP
                pref.set(next); mode = next
                onChanged(next)
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The hint under the button changes with the mode.
        Text(
            text = if (mode == OpenMode.IN_APP) {
                if (isTr) "Kaynaklar SilaTV PRO içindeki tarayıcıda açılır (varsayılan). Değiştirmek için dokunun."
                else "Sources open in the SilaTV PRO browser (default). Tap to change."
            } else {
                if (isTr) "Etkin kaynaklar harici tarayıcıda açılır. Devre dışı kaynaklar hiçbir yöntemle açılmaz. Değiştirmek için dokunun."
                else "Enabled sources open in the external browser. Disabled sources never open. Tap to change."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
        )
        Spacer(Modifier.height(4.dp))
    }
}
