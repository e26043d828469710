package com.eltedor.silatvpro.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight

/**
 * Onay penceresi. Focus starts on the cancel button so that a stray OK never confirms; a
 * [destructive] confirm button is drawn without the primary fill.
 */
@Composable
fun ConfirmDialog(
    title: String,
    confirmLabel: String,
    cancelLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    body: String? = null,
    destructive: Boolean = false,
) {
    val cancelFocus = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = body?.let { { Text(it) } },
        confirmButton = {
            TvActionButton(confirmLabel, onClick = onConfirm, primary = !destructive)
        },
        dismissButton = {
            TvActionButton(cancelLabel, onClick = onDismiss, focusRequester = cancelFocus, autoFocus = true)
        },
    )
}
