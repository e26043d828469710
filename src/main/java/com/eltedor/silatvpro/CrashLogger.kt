/*
 * Installs a process-wide handler for uncaught exceptions. The handler builds a redacted crash
 * report with the thread, the device, the redacted message and the redacted stack trace. It logs
 * one line to Logcat, overwrites a single file in noBackupFilesDir, and then passes the exception
 * to whichever handler was set before. lastCrash reads that file back and clear deletes it. Both
 * resolve the application context, so any Context can be passed in.
 */
package com.eltedor.silatvpro

import android.content.Context
import android.os.Build
import com.eltedor.silatvpro.security.SensitiveDataRedactor
import java.io.File

/**
 * Hafif çökme yakalayıcı. Yakalanmamış her istisnayı redakte ederek
 * noBackupFilesDir/silatv_last_crash.log dosyasına ve Logcat'e (SilaCrash etiketiyle) yazar,
 * ardından önceki varsayılan işleyiciye devreder.
 */
object CrashLogger {
    private const val TAG = "SilaCrash"
    private const val FILE_NAME = "silatv_last_crash.log"

    /**
     * Guards against wrapping the handler around itself when install runs again, for example on
     * every activity onCreate; without it, a second call would capture this handler as previous
     * and write the report twice.
     */
    @Volatile private var installed = false

    fun install(context: Context) {
        if (installed) return
        installed = true
        val appCtx = context.applicationContext
        // Captured before the replacement so the chain continues; without this call, no other
        // handler would ever receive the exception.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Çökme günlüğündeki hassas bilgileri dosyaya yazmadan ÖNCE redakte et.
                val body =
                    buildString {
                        append("=== SilaTV PRO ÇÖKME KAYDI ===\n")
                        append("thread: ").append(thread.name).append('\n')
                        append("cihaz: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                            .append(", Android SDK ").append(Build.VERSION.SDK_INT).append('\n')
                        // The message and the stack trace both pass through SensitiveDataRedactor
                        // before they reach the file or Logcat.
                        append("hata: ").append(SensitiveDataRedactor.throwable(throwable)).append("\n\n")
                        append(SensitiveDataRedactor.text(throwable.stackTraceToString()))
                    }
                android.util.Log.e(TAG, "FATAL EXCEPTION (${thread.name}): ${SensitiveDataRedactor.throwable(throwable)}")
                // writeText replaces the file each time, so only the most recent crash is kept.
                File(appCtx.noBackupFilesDir, FILE_NAME).writeText(body)
            } catch (_: Throwable) { /* günlükleme hatası çöküşün devredilmesini engellemesin */ }
            // Runs after the try block even when building or writing the report failed; if no
            // handler was set before, nothing further happens here.
            previous?.uncaughtException(thread, throwable)
        }
        android.util.Log.i(TAG, "CrashLogger kuruldu")
    }

    /**
     * Returns null both when no crash file exists and when reading it throws.
     */
    fun lastCrash(context: Context): String? =
        try {
            File(context.applicationContext.noBackupFilesDir, FILE_NAME)
                .takeIf { it.exists() }?.readText()
        } catch (_: Throwable) {
            null
        }

    /**
     * The result of delete is ignored, and any exception is swallowed, so clearing when no file
     * exists does nothing.
     */
    fun clear(context: Context) {
        try {
            File(context.applicationContext.noBackupFilesDir, FILE_NAME).delete()
        } catch (_: Throwable) {
        }
    }
}
