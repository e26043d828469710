/*
 * Writes a backup to the chosen URI on the IO dispatcher, handing over the passphrase as a char
 * array plus the current time, then reports the outcome through the shared message state as
 * translated text.
 */
package com.eltedor.silatvpro.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.backup.BackupManager
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scope for this code: export backup
 */
internal suspend fun exportBackup(lang: Lang, context: Context, uri: Uri, passphrase: String, message: MutableState<String>, ) {
            val ok = withContext(Dispatchers.IO) {
                BackupManager.exportTo(
                    context,
                    uri,
                    passphrase.toCharArray(),
                    System.currentTimeMillis()
                )
            }
            // A false result shows only the generic backup_error text, so no failure detail
            // reaches the user.
            message.value = if (ok) t("backup_done", lang) else t("backup_error", lang)
}
