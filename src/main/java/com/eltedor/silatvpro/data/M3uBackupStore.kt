/*
 * Keeps one backup of the playlist source in two parts: a JSON description (type, timestamp, and
 * url, uri and name when given) stored encrypted through AesGcmStore, and a copy of the active
 * playlist cache file moved from cacheDir into filesDir. snapshot writes the description first and
 * copies the cache only after that succeeds. readBackup and restoreCacheToActive each read one
 * part back on their own. Every public method catches exceptions and reports failure as false,
 * null or a log entry instead of throwing.
 */
package com.eltedor.silatvpro.data

import android.content.Context
import android.util.Log
import com.eltedor.silatvpro.security.AesGcmStore
import java.io.File
import org.json.JSONObject

/**
 * Playlist yedeği.
 *
 * Kaynak tanımı şifreli olarak saklanır, aktif cache dosyası yedek dosyaya kopyalanır.
 */
object M3uBackupStore {
    private const val TAG = "SilaM3uBackup"
    private const val BACKUP_CACHE_FILE = "m3u_backup_cache.json"
    private const val PLAYLIST_CACHE_FILE = "playlist_cache.json"

    /**
     * A new AesGcmStore is built on every call, always over the application context, with the two
     * fixed names passed through unchanged.
     */
    private fun store(context: Context) = AesGcmStore(context.applicationContext, "sila_tv_m3u_backup", "silatv_m3u_backup_aes_v1")

    fun hasBackup(context: Context): Boolean =
        try { store(context).hasEncryptedValue() } catch (_: Exception) { false }

    /**
     * Source tanımını ve mevcut cache dosyasını yedekler.
     * Cache yoksa eski yedek cache dosyası silinir.
     */
    fun snapshot(context: Context, type: String, url: String?, uri: String?, name: String?) {
        try {
            val json = JSONObject().put("type", type).put("ts", System.currentTimeMillis()).apply {
                url?.let { put("url", it) }
                uri?.let { put("uri", it) }
                name?.let { put("name", it) }
            }
            // When the description cannot be written, the method returns before the backup cache
            // file is touched.
            if (!store(context).write(json.toString())) { Log.w(TAG, "yedek meta yazılamadı"); return }
            val activeCache = File(context.cacheDir, PLAYLIST_CACHE_FILE)
            val backupCache = File(context.filesDir, BACKUP_CACHE_FILE)
            if (activeCache.isFile) {
                // When the copy fails, the backup cache is deleted so that no partial or older
                // cache sits next to the new description.
                if (!atomicCopy(activeCache, backupCache)) { runCatching { backupCache.delete() }; Log.w(TAG, "yedek cache kopyalanamadı"); return }
            } else runCatching { backupCache.delete() }
            Log.i(TAG, "yedek alındı (type=$type, cache=${activeCache.isFile})")
        } catch (e: Exception) { Log.w(TAG, "snapshot hatası: ${e.message}") }
    }

    data class Backup(val type: String, val url: String?, val uri: String?, val name: String?)

    fun readBackup(context: Context): Backup? = try {
        /**
         * If nothing is stored, the method returns null. Malformed JSON throws, and that is also
         * caught as null.
         */
        val o = JSONObject(store(context).read() ?: return null)
        /**
         * An optional field is null only when its key is absent. A missing "type" becomes an empty
         * string through optString.
         */
        Backup(o.optString("type"), if (o.has("url")) o.optString("url") else null,
            if (o.has("uri")) o.optString("uri") else null,
            if (o.has("name")) o.optString("name") else null)
    } catch (_: Exception) { null }

    /** Yedek cache'i aktif cache'e geri yükler (cacheDir/playlist_cache.json). */
    fun restoreCacheToActive(context: Context): Boolean {
        return try {
            val backupCache = File(context.filesDir, BACKUP_CACHE_FILE)
            if (!backupCache.isFile) return false
            val active = File(context.cacheDir, PLAYLIST_CACHE_FILE)
            // The result is whether atomicCopy succeeded.
            atomicCopy(backupCache, active)
        } catch (e: Exception) { Log.w(TAG, "restoreCache hatası: ${e.message}"); false }
    }

    private fun atomicCopy(src: File, dst: File): Boolean {
        // The data is copied to a sibling ".tmp" file first, so dst is replaced by a rename rather
        // than written in place.
        val tmp = File(dst.parentFile, dst.name + ".tmp")
        return try {
            src.copyTo(tmp, overwrite = true)
            // If the rename fails, src is copied directly over dst and the temporary file is
            // removed; this path still returns true.
            if (!tmp.renameTo(dst)) { src.copyTo(dst, overwrite = true); tmp.delete() }
            true
        } catch (e: Exception) { runCatching { tmp.delete() }; Log.w(TAG, "copy hatası: ${e.message}"); false }
    }
}
