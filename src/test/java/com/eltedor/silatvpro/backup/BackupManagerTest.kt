/*
 * Checks that BackupManager exports the prefs under a passphrase and imports them back only with
 * that passphrase. A wrong one returns the backup_error key and leaves the current prefs as they
 * were; success returns null and restores the exported values.
 */
package com.eltedor.silatvpro.backup

import android.content.Context
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("sila_tv_prefs", Context.MODE_PRIVATE)

    @Test fun exportedBackupImportsBackWithItsPassphraseOnly() {
        prefs.edit().putString("app_lang", "de").putString("player_mode", "EXTERNAL").commit()
        val uri = Uri.fromFile(File(ctx.cacheDir, "backup.sila"))
        assertEquals(true, BackupManager.exportTo(ctx, uri, "secret".toCharArray(), 1L))

        // The prefs are changed after the export, so a successful restore can be seen in them.
        prefs.edit().putString("app_lang", "en").remove("player_mode").commit()
        assertEquals("backup_error", BackupManager.importFrom(ctx, uri, "wrong".toCharArray()))
        // The failed import left the changed language in place.
        assertEquals("en", prefs.getString("app_lang", null))

        assertNull(BackupManager.importFrom(ctx, uri, "secret".toCharArray()))
        assertEquals("de", prefs.getString("app_lang", null))
        // player_mode, removed after the export, is back too.
        assertEquals("EXTERNAL", prefs.getString("player_mode", null))
    }
}
