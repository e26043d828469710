/*
 * Draws a dimmed full-screen layer for player messages: the text sits centered above a row of
 * localized buttons, and every click is forwarded unchanged to a caller-supplied callback.
 */
package com.eltedor.silatvpro.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t

// Full-screen overlay showing a player message with retry (optional), open-with and dismiss buttons.
@Composable
private fun PlayerMessageBox(
    message: String,
    lang: Lang,
    onRetry: (() -> Unit)?,
    onOpenWith: () -> Unit,
    onDismiss: () -> Unit
) {
    // The 0xCC alpha leaves the black backdrop about 80% opaque, so content beneath stays faintly
    // visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000)),
        contentAlignment = Alignment.Center
    ) {
        // The column wraps its content, so the Box centers the message and buttons together as one
        // block.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                message,
                color = Color.White,
                modifier = Modifier.padding(12.dp)
            )
            Row {
                // A null onRetry drops the retry button and its spacer together, leaving no
                // leading gap before open-with.
                if (onRetry != null) {
                    Button(onClick = onRetry) { Text(t("retry", lang)) }
                    Spacer(Modifier.width(8.dp))
                }
                Button(onClick = onOpenWith) { Text(t("open_with", lang)) }
                Spacer(Modifier.width(8.dp))
                // Labels are resolved by key through t with the caller's lang; dismiss uses the
                // player_back key.
                Button(onClick = onDismiss) { Text(t("player_back", lang)) }
            }
        }
    }
}
