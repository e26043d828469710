/*
 * Implements FilterListStore with the settings text in SharedPreferences, and with each raw list
 * as "<id>.txt" plus one compiled cache file under filesDir/filtreler. All raw-list access goes
 * through fileFor. An id that is not in the catalog or has other characters gives a null read, a
 * size of -1, and an IOException on write. Both raw and cache writes go through AtomicFileWriter,
 * with the replace step chosen by SDK level.
 */
package com.eltedor.silatvpro.provider.platform

import android.content.Context
import android.os.Build
import com.eltedor.silatvpro.provider.filter.AtomicFileWriter
import com.eltedor.silatvpro.provider.filter.FilterListCatalog
import com.eltedor.silatvpro.provider.filter.FilterListStore
import java.io.File
import java.io.IOException

/**
 * [FilterListStore]'un dosya karşılığı: ayarlar SharedPreferences'ta, ham listeler ve
 * derlenmiş önbellek uygulamanın özel dizininde.
 */
class FileFilterListStore(context: Context) : FilterListStore {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("silatv_filtreler", Context.MODE_PRIVATE)
    /**
     * A getter, so the directory is recreated on each access if it was deleted. The mkdirs result
     * is not checked.
     */
    private val dir: File get() = File(app.filesDir, "filtreler").also { if (!it.exists()) it.mkdirs() }

    /**
     * Yalnız katalogda bulunan ve yalnız `a-z`, `0-9`, `-` içeren kimlikler için dosya döner.
     */
    private fun fileFor(id: String): File? =
        if (FilterListCatalog.byId(id) != null && id.all { it in 'a'..'z' || it in '0'..'9' || it == '-' })
            /**
             * The character check keeps ids such as "../x" from naming a path outside the
             * directory.
             */
            File(dir, "$id.txt") else null

    override fun readSettings(): String? = prefs.getString(KEY_SETTINGS, null)
    override fun writeSettings(text: String) = prefs.edit().putString(KEY_SETTINGS, text).apply()
    override fun readRaw(id: String): ByteArray? = fileFor(id)?.takeIf { it.exists() }?.readBytes()
    override fun writeRaw(id: String, bytes: ByteArray) {
        val file = fileFor(id) ?: throw IOException("Geçersiz liste kimliği")
        file.writeOrThrow(bytes)
    }
    /**
     * Returns -1 both for a rejected id and for a list that has not been saved yet.
     */
    override fun rawSize(id: String): Long = fileFor(id)?.takeIf { it.exists() }?.length() ?: -1L

    /**
     * readText and toByteArray both default to UTF-8, so the cache round-trips unchanged.
     */
    override fun readCache(): String? = File(dir, CACHE_FILE).let { f -> if (f.exists()) f.readText() else null }
    override fun writeCache(text: String) {
        File(dir, CACHE_FILE).writeOrThrow(text.toByteArray())
    }

    /** Tamamı yazınca yer değiştirir; yarım kalmış bir yazım asla okunmaz. */
    private fun File.writeOrThrow(bytes: ByteArray) {
        // On Android O and later the NIO replace helper is used; older versions fall back to
        // File.renameTo.
        AtomicFileWriter.write(this, bytes) { tmp, dst ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) AtomicFileWriter.nioAtomicReplace(tmp, dst) else tmp.renameTo(dst)
        }
    }

    private companion object {
        const val KEY_SETTINGS = "ayarlar_v1"
        const val CACHE_FILE = "derlenmis.onbellek"
    }
}
