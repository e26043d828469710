package com.eltedor.silatvpro.data

import android.content.Context
import android.util.Log
import com.eltedor.silatvpro.model.Channel
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Yeni Eklenenler" sanal kategorisinin geçmiş deposu.
 *
 * Her yeni veri kalıcı bir JSON dosyasına ekleniyor; "Yeni Eklenenler" sanal
 * grubu buradan besleniyor.
 *
 * Korunan kanal başına minimum alanlar UI kart çizimi için yeterli; Channel
 * nesnesini geri üretmek için `Entry.toChannel()` kullanılıyor.
 */
object NewlyAddedStore {

    private const val TAG = "SilaNewlyAdded"
    private const val FILE = "newly_added.json"

    /** Saklama üst sınırı. */
    private const val MAX = 100

    /** Soft block ("B") strike eşiği. Bu kadar art arda doğrulama hatasından
     *  sonra gizlenir; tek başarıda 0'a sıfırlanır. */
    private const val STRIKE_HIDE = 3

    /** Malformed ("M") strike eşiği; bu kadar art arda hatadan sonra gizlenir. */
    private const val MALFORMED_HIDE = 2

    /** Strike sayacının üst sınırı. */
    private const val STRIKE_CAP = 9

    /** Saklama süresi — 30 gün. Daha eski kayıtlar yüklemede prune edilir. */
    private const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000L

    /** Şema versiyonu; dosyadaki sürüm uymuyorsa depo boş sayılır. */
    private const val SCHEMA = 2

    /** Tek bir kanal için minimum yeniden çizim alanları + eklenme zamanı.
     *
     *  `strike` + `strikeKind`: stream doğrulama sinyalleri:
     *   - `strikeKind = null, strike = 0`  → temiz entry (henüz sinyal yok)
     *   - `strikeKind = "M", strike ≥ 1`   → malformed
     *   - `strikeKind = "B", strike ≥ 1`   → soft block */
    data class Entry(
        val key: String,
        val name: String,
        val group: String,
        val url: String,
        val logo: String,
        val isLive: Boolean,
        val isAceStream: Boolean,
        val seriesName: String?,
        val httpHeaders: Map<String, String>?,
        val addedAt: Long,
        val strike: Int = 0,
        val strikeKind: String? = null
    ) {
        fun toChannel(): Channel = Channel(
            name = name,
            group = group,
            url = url,
            logo = logo,
            seriesName = seriesName,
            isLive = isLive,
            isAceStream = isAceStream,
            httpHeaders = httpHeaders
        )

        companion object {
            fun from(c: Channel, key: String, ts: Long) = Entry(
                key = key,
                name = c.name,
                group = c.group,
                url = c.url,
                logo = c.logo,
                isLive = c.isLive,
                isAceStream = c.isAceStream,
                seriesName = c.seriesName,
                httpHeaders = c.httpHeaders,
                addedAt = ts
            )
        }
    }

    /** Tekil key türet: dizi için seri adı + sezon, diğerlerinde isim + grup.
     *  Trim + lowercase aynı entry'nin farklı kez eklenmesini önler. */
    private fun keyOf(c: Channel): String {
        val series = c.seriesName?.takeIf { it.isNotBlank() }
        return if (series != null) {
            "S|${series.trim().lowercase(Locale("tr"))}|${c.season ?: 1}"
        } else {
            "${c.name.trim()}|${c.group.trim()}".lowercase(Locale("tr"))
        }
    }

    /**
     * Yeni kanal/dizi/film listesini kalıcı depoya ekler. Zaten depoda olanları
     * atar (yineleme koruması) ve depo MAX'a ulaşırsa en eski kayıtları drop eder.
     *
     * Yeni eklenen entry'ler `newChannels` sırasının tersiyle en başa yazılıyor.
     */
    fun add(context: Context, newChannels: List<Channel>) {
        // Empty input never touches the file.
        if (newChannels.isEmpty()) return
        runCatching {
            val file = File(context.filesDir, FILE)
            val current = load(file)
            val existingKeys = HashSet(current.map { it.key })
            val ts = System.currentTimeMillis()
            val additions = ArrayList<Entry>()
            val seenThisBatch = HashSet<String>()
            for (c in newChannels) {
                val k = keyOf(c)
                if (k in existingKeys) continue
                // Within one batch, only the first channel for a key is kept.
                if (!seenThisBatch.add(k)) continue
                additions.add(Entry.from(c, k, ts))
            }
            // This return leaves add itself, so a batch made only of duplicates never rewrites the
            // file.
            if (additions.isEmpty()) return
            // Yeni eklenenler listesi: en son eklenen en üstte olsun. Geçmiş
            // sıralaması da korunuyor çünkü mevcut içerikler altta kalıyor.
            val merged = ArrayList<Entry>(additions.size + current.size)
            // With newChannels [a, b, c], the stored order starts c, b, a, followed by the older
            // entries.
            merged.addAll(additions.asReversed())
            merged.addAll(current)
            // Keeps the newest MAX entries. For example, 5 additions plus 98 stored gives 103, and
            // the 3 oldest stored entries are dropped.
            val capped = if (merged.size > MAX) merged.subList(0, MAX) else merged
            save(file, capped)
            Log.i(TAG, "geçmişe ${additions.size} yeni eklendi (toplam ${capped.size})")
        }.onFailure { Log.w(TAG, "add hatası: ${it.message}") }
    }

    /** Tüm depoyu yeniden eskiye liste olarak döndürür; hata olursa boş liste. */
    fun getAll(context: Context): List<Entry> = runCatching {
        load(File(context.filesDir, FILE))
    }.getOrElse { emptyList() }

    /** Bu kaydın UI'da gizlenmesi gereken "karantinada" durumda olup olmadığını döner. */
    fun isQuarantined(e: Entry): Boolean = when (e.strikeKind) {
        "M" -> e.strike >= MALFORMED_HIDE
        "B" -> e.strike >= STRIKE_HIDE
        else -> false
    }

    /** [getAll] kadar yükler ama [isQuarantined] olan entry'leri filtreler.
     *  Sinyaller eşiğe ulaştıkça kayıt "Yeni Eklenenler" kategorisinden gizlenir;
     *  başarılı doğrulamada strike 0'a sıfırlanır ve geri görünür. */
    fun getVisible(context: Context): List<Entry> =
        getAll(context).filter { !isQuarantined(it) }

    /**
     * Doğrulama sinyallerini (URL → verdict) depoya toplu uygular.
     *
     * Verdict yorumlama:
     *  - SOFT_BLOCK veya MALFORMED → aynı tür önceki strike varsa +1, yoksa 1
     *    (`STRIKE_CAP` ile sınırlı); strikeKind ilgili harfe ayarlanır.
     *  - HEALTHY → `strike = 0`, `strikeKind = null`.
     *  - HARD_DEAD → kayıt depodan silinir.
     *  - Diğerleri / eşleşme yok → dokunulmaz.
     *
     * @return en az bir entry değiştiyse true; hata olursa false.
     */
    fun applyHealthVerdicts(
        context: Context,
        verdicts: Map<String, NewlyAddedVerifier.Verdict>
    ): Boolean {
        if (verdicts.isEmpty()) return false
        var changed = false
        runCatching {
            val file = File(context.filesDir, FILE)
            val current = load(file)
            val updated = ArrayList<Entry>(current.size)
            for (e in current) {
                // Lookup uses the trimmed URL, so verdict keys only match if they are trimmed the
                // same way.
                val verdict = verdicts[e.url.trim()]
                when (verdict) {
                    NewlyAddedVerifier.Verdict.SOFT_BLOCK,
                    NewlyAddedVerifier.Verdict.MALFORMED -> {
                        val kind = if (verdict == NewlyAddedVerifier.Verdict.MALFORMED) "M" else "B"
                        // Switching kind restarts the count. For example, B with strike 2 followed
                        // by MALFORMED becomes M with strike 1, which is still visible. B with
                        // strike 2 followed by SOFT_BLOCK becomes B with strike 3, which is
                        // hidden.
                        val nextStrike = if (e.strikeKind == kind) e.strike + 1 else 1
                        // M/B için ortak tavan — strike yukarı yönde sınırsız büyümesin.
                        updated.add(e.copy(
                            strike = minOf(nextStrike, STRIKE_CAP),
                            strikeKind = kind
                        ))
                        changed = true
                    }
                    NewlyAddedVerifier.Verdict.HEALTHY -> {
                        // An entry that is already clean does not set changed, which avoids a
                        // rewrite with no effect.
                        if (e.strike != 0 || e.strikeKind != null) {
                            updated.add(e.copy(strike = 0, strikeKind = null))
                            changed = true
                        } else {
                            updated.add(e)
                        }
                    }
                    // Removal happens whatever the current strike count is.
                    NewlyAddedVerifier.Verdict.HARD_DEAD -> {
                        // Kalıcı ölü link: kayıt listeye geri eklenmez.
                        changed = true
                    }
                    else -> updated.add(e)
                }
            }
            if (changed) save(file, updated)
        }.onFailure { changed = false }
        return changed
    }

    /** Verilen URL'leri kalıcı depodan siler; en az bir kayıt silindiyse true döner. */
    fun removeDeadUrls(context: Context, deadUrls: Set<String>): Boolean {
        if (deadUrls.isEmpty()) return false
        runCatching {
            val file = File(context.filesDir, FILE)
            val current = load(file)
            val filtered = current.filterNot { it.url.trim() in deadUrls }
            // This return and the one below leave removeDeadUrls itself, because runCatching is
            // inline. Any exception skips both and falls through to the final false.
            if (filtered.size == current.size) return false
            save(file, filtered)
            return true
        }
        return false
    }

    /** Depo dosyasını siler. */
    fun clear(context: Context) {
        // A failed delete is ignored, and any leftover temporary file is kept.
        runCatching { File(context.filesDir, FILE).delete() }
    }

    private fun load(file: File): List<Entry> {
        if (!file.isFile) return emptyList()
        // A file that cannot be parsed throws here. getAll then returns an empty list, and add
        // logs the error and writes nothing.
        val obj = JSONObject(file.readText())
        // A file with another schema version loads as empty. The next save then replaces it with
        // only the new entries.
        if (obj.optInt("v", -1) != SCHEMA) return emptyList()
        val arr: JSONArray = obj.optJSONArray("items") ?: return emptyList()
        // Retention prune: 30 günden eski entry'ler yüklemede atlanır. Diskte
        // değişiklik yapılmaz; bir sonraki `save()` çağrısı temizlenmiş listeyi
        // diske yansıtır.
        val now = System.currentTimeMillis()
        val out = ArrayList<Entry>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val ts = o.optLong("ts", 0L)
            // `ts <= 0` olan kayıtlar süreden bağımsız tutulur.
            if (ts > 0 && (now - ts) > RETENTION_MS) continue
            // `fs` yoksa strike 0, `fk` yoksa ya da boşsa strikeKind null.
            out.add(
                Entry(
                    key = o.optString("k"),
                    name = o.optString("n"),
                    group = o.optString("g"),
                    url = o.optString("u"),
                    logo = o.optString("lo"),
                    isLive = o.optBoolean("il", true),
                    isAceStream = o.optBoolean("ia", false),
                    seriesName = if (o.has("sn")) o.optString("sn") else null,
                    httpHeaders = if (o.has("hh")) {
                        val hh = o.optJSONObject("hh")
                        if (hh == null) null else buildMap {
                            val it = hh.keys()
                            while (it.hasNext()) {
                                val kk = it.next()
                                val vv = hh.optString(kk)
                                // Blank header values are dropped, and a map left empty reads back
                                // as null. Because save skips empty maps, null and empty both come
                                // back as null.
                                if (vv.isNotBlank()) put(kk, vv)
                            }
                        }.takeIf { it.isNotEmpty() }
                    } else null,
                    addedAt = ts,
                    strike = o.optInt("fs", 0),
                    strikeKind = if (o.has("fk")) o.optString("fk").ifBlank { null } else null
                )
            )
        }
        return out
    }

    private fun save(file: File, items: List<Entry>) {
        val arr = JSONArray()
        for (it in items) {
            val o = JSONObject()
            o.put("k", it.key)
            o.put("n", it.name)
            o.put("g", it.group)
            o.put("u", it.url)
            o.put("lo", it.logo)
            o.put("il", it.isLive)
            o.put("ia", it.isAceStream)
            it.seriesName?.let { v -> o.put("sn", v) }
            it.httpHeaders?.let { headers ->
                if (headers.isNotEmpty()) {
                    val ho = JSONObject()
                    headers.forEach { (kk, vv) -> ho.put(kk, vv) }
                    o.put("hh", ho)
                }
            }
            o.put("ts", it.addedAt)
            // Strike 0 ya da strikeKind null ise alan yazılmaz — dosyayı küçük tutar.
            if (it.strike > 0) o.put("fs", it.strike)
            it.strikeKind?.let { kk -> o.put("fk", kk) }
            arr.put(o)
        }
        val payload = JSONObject()
            .put("v", SCHEMA)
            .put("items", arr)
        // Atomic write — crash/kill ile yarım dosya kalmasın.
        val tmp = File(file.parentFile, "${FILE}.tmp")
        tmp.writeText(payload.toString())
        if (!tmp.renameTo(file)) {
            // Rename başarısız olursa doğrudan hedef dosyaya yaz.
            file.writeText(payload.toString())
            tmp.delete()
        }
    }
}
