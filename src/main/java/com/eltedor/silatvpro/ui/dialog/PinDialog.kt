/*
 * Compose dialogs for checking, creating and turning off a numeric PIN. PinPrompt, PinSetupDialog
 * and PinDisableDialog each keep the typed digits and an error text in remembered state. They draw
 * them through the shared frame, the dot row and the keypad. The keypad holds no state of its own
 * and reports each edit through onChange, which also clears the error. Nothing is checked until OK
 * is pressed, when the entered string goes to PinManager and the result is reported through the
 * caller's callbacks.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.security.PinManager
import com.eltedor.silatvpro.ui.components.TvActionButton

/**
 * Caps how many digits the keypad accepts and sets how many dots are drawn; with the setup
 * dialog's minimum of 4, a new PIN is 4 to 6 digits long.
 */
private const val PIN_MAX = 6

/** Dolu/boş noktaları gösterir. */
@Composable
private fun PinDots(filled: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Draws PIN_MAX dots and fills the first `filled` of them; for example, filled = 2 gives
        // two filled dots then four hollow ones.
        repeat(PIN_MAX) { i ->
            Text(
                text = if (i < filled) "●" else "○",
                fontSize = 22.sp,
                color = if (i < filled)
                    MaterialTheme.colorScheme.primary
                else
                    MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Sayısal klavye. */
@Composable
private fun PinKeypad(
    lang: Lang,
    value: String,
    onChange: (String) -> Unit,
    onOk: () -> Unit,
) {
    // Digits 1 to 9 form a 3x3 grid; 0 sits in the bottom row between delete and OK.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each digit button appends its digit only while the value is shorter than
                // PIN_MAX, so presses at six digits are ignored. The caller must write the new
                // string back into `value`, or the next press builds on the old one.
                row.forEach { d ->
                    TvActionButton(
                        text = d,
                        onClick = {
                            if (value.length < PIN_MAX) onChange(value + d)
                        },
                        modifier = Modifier.width(72.dp),
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Delete drops the last digit and does nothing on an empty value.
            TvActionButton(
                text = "⌫ " + t("pin_delete", lang),
                onClick = { if (value.isNotEmpty()) onChange(value.dropLast(1)) },
                modifier = Modifier.width(72.dp),
            )
            TvActionButton(
                text = "0",
                onClick = { if (value.length < PIN_MAX) onChange(value + "0") },
                modifier = Modifier.width(72.dp),
            )
            // OK passes no argument and is enabled even for an empty value; each caller reads its
            // own state and decides what is valid.
            TvActionButton(
                text = "OK",
                onClick = onOk,
                modifier = Modifier.width(72.dp),
                primary = true,
            )
        }
    }
}

/** PIN diyaloglarının ortak çerçevesi: başlık, alt başlık, içerik ve hata metni. */
@Composable
private fun PinScaffold(
    title: String,
    subtitle: String?,
    error: String?,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // A dismiss request from the dialog window goes to onBack, the same callback the callers give
    // their cancel buttons.
    Dialog(onDismissRequest = onBack) {
        Column(
            modifier = Modifier
                .width(360.dp)
                .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // The subtitle and error rows, with their spacers, are laid out only when non-null, so
            // the dialog grows when an error appears.
            if (subtitle != null) {
                Spacer(Modifier.height(6.dp))
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(16.dp))
            content()
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Text(error, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** PIN sorma ekranı. Doğrulama [PinManager]. */
@Composable
fun PinPrompt(
    lang: Lang,
    onSuccess: () -> Unit,
    onCancel: () -> Unit,
) {
    // Held with remember, so the digits survive recomposition but start empty each time the prompt
    // enters composition.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    PinScaffold(
        title = t("pin_enter", lang),
        subtitle = t("pin_locked_hint", lang),
        error = error,
        onBack = onCancel,
    ) {
        PinDots(pin.length)
        Spacer(Modifier.height(16.dp))
        PinKeypad(lang, pin,
            onChange = { pin = it; error = null },
            onOk = {
                if (PinManager.verify(pin)) onSuccess() else {
                    // A failed check clears the digits for a fresh try. The error stays shown
                    // until the next key press, because onChange resets it.
                    error = t("pin_wrong", lang); pin = ""
                }
            },
        )
        Spacer(Modifier.height(12.dp))
        TvActionButton(text = t("cancel", lang), onClick = onCancel,
            modifier = Modifier.fillMaxWidth())
    }
}

/** PIN oluşturma: önce gir, sonra tekrar onayla. */
@Composable
fun PinSetupDialog(
    lang: Lang,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    // Step 0 collects the new PIN and step 1 its confirmation; the subtitle text switches with it.
    var step by remember { mutableStateOf(0) } // 0=yeni, 1=onay
    // Holds the step-0 entry so the confirmation can be compared against it.
    var first by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    PinScaffold(
        title = t("pin_set", lang),
        subtitle = t(if (step == 0) "pin_enter" else "pin_confirm", lang),
        error = error,
        onBack = onCancel,
    ) {
        PinDots(pin.length)
        Spacer(Modifier.height(16.dp))
        PinKeypad(lang, pin,
            onChange = { pin = it; error = null },
            onOk = {
                if (step == 0) {
                    // Too-short input, such as "123", shows an error but keeps the digits so more
                    // can be added.
                    if (pin.length >= 4) {
                        // Clearing pin here resets the dots for the confirmation entry.
                        first = pin; pin = ""; step = 1
                    } else error = t("pin_wrong", lang)
                } else {
                    if (pin == first) {
                        // If PinManager refuses the PIN, the dialog stays on step 1 with the
                        // digits still entered.
                        if (PinManager.setPin(first)) onDone()
                        else error = t("pin_wrong", lang)
                    } else {
                        error = t("pin_mismatch", lang)
                        // On a mismatch, such as "1234" then "1243", setup restarts from step 0
                        // with both entries cleared.
                        pin = ""; first = ""; step = 0
                    }
                }
            },
        )
        Spacer(Modifier.height(12.dp))
        TvActionButton(text = t("cancel", lang), onClick = onCancel,
            modifier = Modifier.fillMaxWidth())
    }
}

/** PIN'i kapatmak için (mevcut PIN gerekir). */
@Composable
fun PinDisableDialog(
    lang: Lang,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    PinScaffold(
        title = t("pin_disable", lang),
        subtitle = t("pin_enter", lang),
        error = error,
        onBack = onCancel,
    ) {
        PinDots(pin.length)
        Spacer(Modifier.height(16.dp))
        PinKeypad(lang, pin,
            onChange = { pin = it; error = null },
            onOk = {
                if (PinManager.disable(pin)) onDone() else {
                    // A rejected PIN clears the entry, the same as in PinPrompt.
                    error = t("pin_wrong", lang); pin = ""
                }
            },
        )
        Spacer(Modifier.height(12.dp))
        TvActionButton(text = t("cancel", lang), onClick = onCancel,
            modifier = Modifier.fillMaxWidth())
    }
}
