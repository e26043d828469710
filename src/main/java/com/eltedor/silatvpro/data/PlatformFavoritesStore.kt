package com.eltedor.silatvpro.data

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Cihaz-içi FAVORİLER deposu (Platform motoru). Favoriler yerel ve kalıcıdır; ağa gidilmez.
 *
 * Tek JSON dosyası, atomik yazım, bozuk/eksik dosyada sessizce boş küme.
 * id-kümesi bir [Set]'tir; [MAX] fazlası en eskiden başlayarak düşürülür.
 */
object PlatformFavoritesStore {

    private const val FILE = "platform_favorites.json"
    private const val SCHEMA = 1
    // Cihaz-içi favori sayısı için üst sınır; fazlası en eskiden düşürülür.
    private const val MAX = 100

    @Volatile private var dir: File? = null
    // Compose-gözlemli: favori durumu değişince okuyanlar yeniden çizilsin.
    private val idsState: MutableState<Set<String>> = mutableStateOf(emptySet())

    /** Şu anki favori içerik-id'leri (Compose-gözlemli). */
    val ids: Set<String> get() = idsState.value

    /** Önbelleği depodan bir kez yükle (idempotent). */
    fun init(context: Context) {
        if (dir != null) return
        val d = context.applicationContext.filesDir
        dir = d
        // Any load failure starts with no favorites instead of crashing init.
        idsState.value = runCatching { load(d) }.getOrDefault(emptySet())
    }

    /** id şu an favori mi (yerel okuma; ASLA ağ). */
    fun isFavorite(id: String): Boolean = id in ids

    /**
     * id var → çıkar, yok → ekle; yeni durumu dosyaya yaz, başarılıysa önbelleğe al.
     * YALNIZ yerel + kalıcıdır; ASLA ağa gitmez.
     */
    fun toggle(id: String) {
        if (id.isBlank()) return
        // Removing an existing id never hits the cap; only an add can push the size over MAX.
        val next = if (id in ids) ids - id else
            (ids + id).let { if (it.size > MAX) it.drop(it.size - MAX).toSet() else it }
        // The in-memory state changes only after the file write succeeds. Before init(), dir is
        // null and persist returns false, so toggle does nothing.
        if (persist(next)) idsState.value = next
    }

    // ── depolama (atomik, bozuk-tolerant) ──

    /** Kalıcıya atomik yaz; başarılıysa true. Hatada önbellek güncellenmez (tutarsızlık olmaz). */
    private fun persist(ids: Set<String>): Boolean {
        val d = dir ?: return false
        return runCatching {
            val arr = JSONArray()
            for (i in ids) if (i.isNotBlank()) arr.put(i)
            val root = JSONObject()
                .put("schema", SCHEMA)
                .put("ts", System.currentTimeMillis())
                .put("items", arr)
            writeAtomic(File(d, FILE), root.toString())
        }.isSuccess
    }

    /** Depodan yükle (yoksa / bozuksa / eski schema'da boş). ASLA patlatmaz. */
    private fun load(d: File): Set<String> {
        val f = File(d, FILE)
        if (!f.isFile) return emptySet()
        return runCatching {
            val root = JSONObject(f.readText())
            // A wrong or missing schema loads as empty, and the next successful toggle overwrites
            // the file with the current SCHEMA.
            if (root.optInt("schema", -1) != SCHEMA) return emptySet()
            val arr = root.optJSONArray("items") ?: return emptySet()
            val set = LinkedHashSet<String>(arr.length())
            for (i in 0 until arr.length()) {
                val s = arr.optString(i)
                if (s.isNotBlank()) set.add(s)
            }
            // Güvenlik ağı: [MAX] fazlası en eskiden düşürülür.
            if (set.size > MAX) LinkedHashSet(set.drop(set.size - MAX)) else set
        }.getOrDefault(emptySet())
    }

    /**
     * Kalıcıya ATOMİK yaz: tam değeri `*.tmp`'ye yaz, sonra `renameTo(hedef)` ile işle.
     * Başarısız rename'de yedek = yerinde yazım + tmp sil. Hatayı yayar (çağıran yakalar — örnek
     * olarak [persist]'in `runCatching`'iyle).
     */
    @Throws(IOException::class)
    private fun writeAtomic(dst: File, text: String) {
        // The temp file sits in the same directory so renameTo stays on one filesystem.
        val tmp = File(dst.parentFile, dst.name + ".tmp")
        tmp.writeText(text)
        // If the rename fails, the target is written directly and the temp file is removed.
        if (!tmp.renameTo(dst)) { dst.writeText(text); tmp.delete() }
    }
}
