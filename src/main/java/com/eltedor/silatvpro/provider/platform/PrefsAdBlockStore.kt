package com.eltedor.silatvpro.provider.platform

import android.content.Context
import com.eltedor.silatvpro.provider.AdBlockSources
import com.eltedor.silatvpro.provider.AdBlockStore
import java.io.File

/**
 * [AdBlockStore]'un uygulama-içi gerçekleştirimi: ayarlar `silatv_adblock`
 * tercihlerinde `commit()` ile saklanır; listeler uygulama dosyalarına düz metin
 * olarak (tmp+rename ile) yazılır.
 */
class PrefsAdBlockStore(context: Context) : AdBlockStore {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("silatv_adblock", Context.MODE_PRIVATE)
    private val hostsFile: File get() = File(app.filesDir, "adblock_hosts.txt")

    override fun readSettings(): String? = prefs.getString("settings_v1", null)

    override fun writeSettings(text: String) {
        // The boolean result of commit() is ignored, so a failed write goes unnoticed.
        prefs.edit().putString("settings_v1", text).commit()
    }

    /*
     * Tek-liste yüzeyi: "stevenblack" kimlikli hosts listesine yönlenir.
     */
    override fun readList(): String? = readListById(AdBlockSources.STEVENBLACK_ID)
    override fun writeList(text: String) = writeListById(AdBlockSources.STEVENBLACK_ID, text)

    /**
     * Kimlik → dosya eşlemesi. Bilinen bir kaynak değilse ya da kimlikte izin
     * verilmeyen karakter varsa null döner; çağıranlar bu durumda dosyaya dokunmaz.
     */
    private fun fileFor(id: String): File? {
        AdBlockSources.byId(id) ?: return null
        // Güvenlik: yalnız küçük harf/rakam/alt çizgi içeren kimlikler dosyaya eşlenir.
        if (id.any { it !in 'a'..'z' && it !in '0'..'9' && it != '_' }) return null
        // Only [a-z0-9_] ids get this far, so the name has no "/" or "." and stays in filesDir.
        // For example, id "easylist" maps to adblock_easylist.txt.
        return if (id == AdBlockSources.STEVENBLACK_ID) hostsFile else File(app.filesDir, "adblock_$id.txt")
    }

    override fun readListById(id: String): String? = try {
        // A missing file and an unknown id both give null.
        fileFor(id)?.takeIf { it.exists() }?.readText(Charsets.UTF_8)
    } catch (_: Exception) {
        null // G/Ç hatası yoklukla aynı sayılır.
    }

    override fun writeListById(id: String, text: String) {
        val target = fileFor(id) ?: return // bilinmeyen id → yazma yok
        try {
            // The temp file sits in the same directory, so the rename stays on one filesystem.
            // While it succeeds, readers never see a half-written list.
            val tmp = File(app.filesDir, "${target.name}.tmp")
            tmp.writeText(text, Charsets.UTF_8)
            // The fallback is a direct overwrite; an error part-way through can leave the target
            // truncated.
            if (!tmp.renameTo(target)) {
                // rename başarısız olursa ham yazmayla yine de sakla.
                target.writeText(text, Charsets.UTF_8)
                tmp.delete()
            }
        } catch (_: Exception) {
            // Yazma hatası yok sayılır.
        }
    }
}
