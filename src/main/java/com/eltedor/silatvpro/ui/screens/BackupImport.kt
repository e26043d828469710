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
 * Scope for this code: import backup
 */
internal suspend fun importBackup(lang: Lang, context: Context, uri: Uri, passphrase: String, message: MutableState<String>, ) {
            // importFrom returns null on success, otherwise a string key describing the error
            val err = withContext(Dispatchers.IO) {
                // Suspends on the IO dispatcher; the message is set only after the import
                // finishes.
                BackupManager.importFrom(context, uri, passphrase.toCharArray())
            }
            // A non-null result is itself a translation key, so it goes straight to t.
            message.value = if (err == null) t("backup_import_done", lang) else t(err, lang)
}
