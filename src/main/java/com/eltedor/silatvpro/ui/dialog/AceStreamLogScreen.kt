/*
 * Shows a dialog that merges AceStream engine lines from AceStreamManager.recentLogs with player
 * lines read from logcat, and lists them oldest first with the newest at the bottom. Pressing
 * Refresh increments tick, which reruns the LaunchedEffect that reloads both sources. The engine
 * list is read directly, and logcat is read on the IO dispatcher. readPlayerLogcat runs a one-shot
 * logcat dump and passes each line through normalizePlayerLine, which rewrites it into the "time
 * M3 level  message" form and redacts the message.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.eltedor.silatvpro.data.AceStreamManager
import com.eltedor.silatvpro.security.SensitiveDataRedactor

@Composable
fun AceStreamLogScreen(onDismiss: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // tick carries no data; it only serves as the effect key, so each Refresh press reloads both
    // sources.
    var tick by remember { mutableStateOf(0) }
    // The engine lines are loaded during the first composition, so they appear at once, while
    // player lines stay empty until the IO read finishes.
    var logs by remember { mutableStateOf(AceStreamManager.recentLogs()) }
    var playerLogs by remember { mutableStateOf<List<String>>(emptyList()) }

    // Runs on first composition and again after every tick change; logcat runs on IO because
    // starting the process and reading its output block.
    LaunchedEffect(tick) {
        logs = AceStreamManager.recentLogs()
        playerLogs = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            readPlayerLogcat()
        }
    }

    // İki kaynağı (motor + Media3) zaman damgasına göre birleştir, en yeni 240 satır.
    val merged = remember(logs, playerLogs) {
        (logs + playerLogs)
            .sortedBy { it.take(12) }
            .takeLast(240)
    }

    val listState = androidx.compose.foundation.rememberScrollState()
    // Keyed on size and maxValue, so growing content scrolls to the bottom; a refresh that leaves
    // both unchanged does not scroll.
    LaunchedEffect(merged.size, listState.maxValue) { listState.scrollTo(listState.maxValue) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(16.dp),
        ) {
            Text("🐞 AceStream + Media3 Teşhis Logları", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text("Motor olayları (Ace) + Media3/ExoPlayer olayları (M3) birlikte, en yeni en altta. " +
                "Geçici teşhis ekranı; oynatma/Player davranışını değiştirmez.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))

            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                    .padding(10.dp)
                    .verticalScroll(listState),
            ) {
                if (merged.isEmpty()) {
                    Text("(henüz log yok — bir AceStream kanalı açıp donma anına kadar bekleyin, " +
                        "sonra bu ekrana dönüp ↻ Yenile'ye basın.)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                } else {
                    // The first match wins. Error markers are checked before the generic " M3 "
                    // test, so "14:23:01.234  M3 W  x" gets the error colour, not the secondary
                    // one.
                    merged.forEach { line ->
                        val color = when {
                            "onPlayerError" in line || "DİKKAT" in line || " M3 E  " in line || " M3 W  " in line ->
                                MaterialTheme.colorScheme.error
                            " M3 " in line -> MaterialTheme.colorScheme.secondary
                            "[Ace][OPEN]" in line -> MaterialTheme.colorScheme.primary
                            "[Ace][STOP]" in line -> MaterialTheme.colorScheme.tertiary
                            else -> MaterialTheme.colorScheme.onSurface
                        }
                        Text(line, color = color, fontSize = 11.sp)
                        Spacer(Modifier.height(2.dp))
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth()) {
                Button(onClick = { tick++ }, modifier = Modifier.weight(1f), content = refreshLabel)
                Spacer(Modifier.width(8.dp))
                // Copies the merged view, which holds at most 240 lines, not the full source
                // lists.
                Button(onClick = { clipboard.setText(AnnotatedString(merged.joinToString("\n"))) },
                    modifier = Modifier.weight(1f), content = copyLabel)
                Spacer(Modifier.width(8.dp))
                Button(onClick = onDismiss, modifier = Modifier.weight(1f), content = closeLabel)
            }
        }
    }
}

/** logcat'ten yalnızca bizim Media3 etiketimizi (`SilaPlayer`) okur. */
private fun readPlayerLogcat(): List<String> = runCatching {
    // -d dumps and exits, -t 500 limits the dump to the last 500 lines, and SilaPlayer:V with *:S
    // silences every other tag. Any exception makes the result an empty list.
    val process = Runtime.getRuntime().exec(
        arrayOf("logcat", "-d", "-v", "time", "-t", "500", "SilaPlayer:V", "*:S"),
    )
    // useLines closes the reader after the sequence is collected; a failure while destroying the
    // process is ignored.
    process.inputStream.bufferedReader().useLines { lines ->
        lines.mapNotNull { normalizePlayerLine(it) }.toList()
    }.also { runCatching { process.destroy() } }
}.getOrDefault(emptyList())

/** "01-09 14:23:01.234 I/SilaPlayer( 1234): mesaj" → "14:23:01.234  M3 I  mesaj". */
private fun normalizePlayerLine(raw: String): String? {
    // Drops lines without the tag, such as logcat buffer banners.
    if (!raw.contains("SilaPlayer")) return null
    // saat + seviye + mesaj: `MM-DD HH:MM:SS.mmm L/Tag( pid): msg`
    return if (raw.length >= 20 && raw[2] == '-' && raw[8] == ':' && raw[11] == ':') {
        // For "01-09 14:23:01.234 I/SilaPlayer( 1234): mesaj", indices 2, 8 and 11 hold '-', ':'
        // and ':', and indices 6 to 17 give "14:23:01.234". A length of at least 20 keeps both
        // substrings in range.
        val time = raw.substring(6, 18)
        val rest = raw.substring(19) // "I/SilaPlayer( pid): msg"
        val level = rest.firstOrNull()?.uppercaseChar() ?: 'I'
        // If "): " is missing, the whole rest is kept. The output starts with the 12-character
        // time, which is the part the merge sorts on.
        val msg = rest.substringAfter("): ", rest).trim()
        "$time  M3 $level  ${SensitiveDataRedactor.text(msg)}"
    } else null
}
