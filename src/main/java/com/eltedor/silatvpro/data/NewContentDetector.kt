package com.eltedor.silatvpro.data

import android.content.Context
import android.util.Log
import com.eltedor.silatvpro.engine.PlatformEngine
import com.eltedor.silatvpro.model.Channel
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Listeye yeni eklenen içeriği algılar: içerik-anahtarı hash'lerini dosyada tutulan
 * baseline ile karşılaştırır ve kısa bir bildirim mesajı üretir.
 *
 *  - DİZİ: dizi adı + sezon başına tek kayıt.
 *  - DİĞER İÇERİK: bölüm (platform/grup) başına yeni içerik SAYISI; mesajda en
 *    fazla [MAX_SERIES_NAMES] dizi adı.
 *  - [RESET_THRESHOLD] üstünde "yeni" → sessiz baseline yenileme, bildirim yok.
 *  - Baseline ayrı bir JSON dosyasında tutulur; hata akışı bozmaz (boş [Detection]).
 */
object NewContentDetector {

    private const val TAG = "SilaNewContent"
    private const val FILE = "new_content_baseline.json"

    /** Anahtar şeması sürümü — semantik/format değişirse artır (eski dosya re-baseline). */
    private const val SCHEMA = 3

    /** Bundan fazlası tek seferde "yeni" ise sessiz baseline yenileme (bildirim yok) */
    private const val RESET_THRESHOLD = 300

    /** Mesajda en fazla gösterilecek dizi adı; üstü sayıya döner */
    private const val MAX_SERIES_NAMES = 2

    /** @param message null → bildirime değecek yeni içerik yok
     *  @param newChannels yeni öğelerin kanalları (içerik-anahtarı başına bir temsilci) */
    data class Detection(
        val message: String?,
        val newChannels: List<Channel>
    )

    private data class Item(
        val hash: String,
        val isSeries: Boolean,
        val label: String,       // dizi adı (seri) veya kanal adı
        val section: String,     // mesaj bölümü: platform adı / grup adı
        val sectionIsPlatform: Boolean,
        val channel: Channel
    )

    // --- Per-thread SHA-256 yeniden kullanımı ---
    private val sha256ThreadLocal = ThreadLocal.withInitial {
        MessageDigest.getInstance("SHA-256")
    }

    private val HEX_CHARS = "0123456789abcdef".toCharArray()

    /**
     * The Turkish locale maps 'I' to 'ı' and 'İ' to 'i', so keys depend on this locale rather than
     * the device default.
     */
    private fun norm(s: String): String = s.trim().lowercase(Locale("tr"))

    /**
     * Keeps only the first 8 digest bytes as 16 lowercase hex chars (64 bits). For example, a
     * first byte of 0xAB becomes "ab".
     */
    private fun hex16(digest: ByteArray): String {
        val cs = CharArray(16)
        for (i in 0 until 8) {
            val b = digest[i].toInt() and 0xFF
            cs[i * 2] = HEX_CHARS[b ushr 4]
            cs[i * 2 + 1] = HEX_CHARS[b and 0x0F]
        }
        return String(cs)
    }

    private fun keyHash(raw: String): String {
        val t0 = System.nanoTime()
        return try {
            // digest() resets the instance when it finishes, so the per-thread digest can be
            // reused without calling reset().
            val digest = sha256ThreadLocal.get() ?: MessageDigest.getInstance("SHA-256")
            hex16(digest.digest(raw.toByteArray(Charsets.UTF_8)))
        } catch (_: Exception) {
            // The fallback key is a decimal string, so it never matches a stored hex key. That
            // item then counts as new.
            raw.hashCode().toString()
        } finally {
            diagHashNanos += System.nanoTime() - t0
        }
    }

    /** Her çağrıda sıfırlanan, ölçümlenen toplam içerik-anahtarı hash süresi (ns). */
    @Volatile
    private var diagHashNanos: Long = 0L

    /** Kanalları içerik-anahtarlı öğelere çevirir (dizi: ad + sezon; diğer: ad + grup). */
    private fun itemsOf(channels: List<Channel>): List<Item> {
        val out = ArrayList<Item>(channels.size)
        for (ch in channels) {
            val normName = M3UEnrichment.normalizeTr("${ch.name} ${ch.group}")
            // Spaces are added at both ends so keywords that carry surrounding spaces also match
            // at the start and end of the text.
            val padded = " $normName "
            val platform = PlatformEngine.platforms
                .firstOrNull { p -> p.keywords.any { padded.contains(it) } }
            val section = platform?.wordmark ?: cleanGroup(ch.group)
            val sectionIsPlatform = platform != null
            val series = ch.seriesName
            if (!series.isNullOrBlank()) {
                val season = ch.season ?: 1
                // A missing season counts as season 1. A series listed without a season and the
                // same series' season 1 therefore share one key. The "S" and "C2" prefixes keep
                // series keys apart from other content keys.
                out += Item(
                    hash = keyHash("S$SCHEMA|${norm(series)}|$season"),
                    isSeries = true,
                    label = series.trim(),
                    section = section,
                    sectionIsPlatform = sectionIsPlatform,
                    channel = ch
                )
            } else {
                val title = ch.name.trim()
                if (title.isBlank()) continue
                out += Item(
                    hash = keyHash("C2|${norm(title)}|${norm(ch.group)}"),
                    isSeries = false,
                    label = title,
                    section = section,
                    sectionIsPlatform = sectionIsPlatform,
                    channel = ch
                )
            }
        }
        return out
    }

    // --- Ana giriş noktası ---

    /** Yeni içeriği algılar ve baseline'ı günceller; ilk çalışmada yalnız baseline kurar. */
    fun detectAndUpdateBaseline(context: Context, channels: List<Channel>): Detection {
        // Empty input neither notifies nor touches the baseline.
        if (channels.isEmpty()) return Detection(null, emptyList())
        return try {
            diagHashNanos = 0L
            val current = itemsOf(channels)
            if (current.isEmpty()) return Detection(null, emptyList())
            // İçerik-anahtarı başına tek temsilci
            val unique = LinkedHashMap<String, Item>(current.size).apply {
                // When several channels share a key, the first in list order becomes the
                // representative.
                for (it in current) putIfAbsent(it.hash, it)
            }
            val currentSet = unique.keys
            val file = File(context.filesDir, FILE)
            val stored = loadBaseline(file)

            // A missing file, an unreadable file or a different SCHEMA all land here. The baseline
            // is rebuilt without a notification.
            if (stored == null) {
                saveBaseline(file, currentSet)
                Log.i(TAG, "ilk baseline kuruldu (${currentSet.size} öğe) — bildirim yok")
                return Detection(null, emptyList())
            }

            val newItems = unique.values.filter { it.hash !in stored }
            if (newItems.isEmpty()) return Detection(null, emptyList())

            // Even in a bulk re-import, the union is saved, so those items are never reported
            // later.
            if (newItems.size > RESET_THRESHOLD) {
                // Toplu yeniden içe aktarım: bildirim atmadan sessiz yenile
                saveBaseline(file, stored + currentSet)
                Log.i(TAG, "yeni sayısı eşik üstü (${newItems.size}) → sessiz baseline yenileme")
                return Detection(null, emptyList())
            }

            val message = buildMessage(newItems)
            // This is a union, not a replacement: keys that drop out of the list stay known.
            // Content that comes back is not reported again.
            saveBaseline(file, stored + currentSet)  // görülenler yeniden bildirilmesin
            Log.i(TAG, "yeni içerik: ${newItems.size} → ${message ?: "(mesaj yok)"}")
            Detection(message, newItems.map { it.channel })
        } catch (e: Exception) {
            // Any failure yields an empty Detection. A baseline save may already have happened.
            Log.w(TAG, "algılama hatası: ${e.message}")
            Detection(null, emptyList())
        }
    }

    private fun buildMessage(newItems: List<Item>): String? {
        val seriesNew = newItems.filter { it.isSeries }
        val movieNew = newItems.filter { !it.isSeries }
        val parts = ArrayList<String>(4)

        if (seriesNew.isNotEmpty()) {
            // Two seasons of the same series give one name here. Three or more names switch to a
            // count, for example "3 yeni dizi eklendi".
            val names = seriesNew.map { it.label }.distinct()
            parts += when {
                names.size == 1 -> "${names[0]} dizisi eklendi"
                names.size <= MAX_SERIES_NAMES ->
                    "${names.joinToString(" ve ")} dizileri eklendi"
                else -> "${names.size} yeni dizi eklendi"
            }
        }

        if (movieNew.isNotEmpty()) {
            // Each section folds to (count, whether any item matched a platform), sorted by count
            // descending. More than 3 sections collapse into one total.
            val sections = movieNew.groupingBy { it.section }
                .fold(0 to false) { acc, it ->
                    (acc.first + 1) to (acc.second || it.sectionIsPlatform)
                }
                .entries.sortedByDescending { it.value.first }
            if (sections.size <= 3) {
                for ((section, agg) in sections) {
                    val (count, isPlatform) = agg
                    parts += when {
                        // Bölüm adı boşsa adsız düz sayı
                        section.isBlank() -> "$count yeni içerik eklendi"
                        isPlatform -> "$section bölümüne $count yeni içerik eklendi"
                        else -> "$count yeni içerik $section grubuna eklendi"
                    }
                }
            } else {
                parts += "${movieNew.size} yeni içerik eklendi"
            }
        }

        if (parts.isEmpty()) return null
        return parts.joinToString(" · ")
    }

    /** "TR|SPORTS HD" → "SPORTS HD" — son '|' öncesi ve baştaki simgeler atılır. */
    private fun cleanGroup(group: String): String {
        // With no '|', the whole group is used. Leading symbols are then dropped, and if nothing
        // remains, the trimmed group is kept.
        val g = group.substringAfterLast('|', "").trim().ifBlank { group }.trim()
        val body = g.dropWhile { !it.isLetterOrDigit() }.trim()
        return body.ifBlank { g }
    }

    // --- Atomik baseline dosyası ---

    private fun loadBaseline(file: File): Set<String>? {
        if (!file.isFile) return null
        return try {
            val o = JSONObject(file.readText())
            if (o.optInt("v", -1) != SCHEMA) return null
            val arr = o.optJSONArray("keys") ?: return null
            HashSet<String>(arr.length()).apply {
                for (i in 0 until arr.length()) add(arr.getString(i))
            }
        } catch (_: Exception) { null }
    }

    private fun saveBaseline(file: File, hashes: Set<String>) {
        try {
            val o = JSONObject()
                .put("v", SCHEMA)
                .put("ts", System.currentTimeMillis())
                .put("keys", JSONArray(hashes.toList()))
            val tmp = File(file.parentFile, "$FILE.tmp")
            tmp.writeText(o.toString())
            // If the rename fails, the file is written directly and the temp file is removed.
            if (!tmp.renameTo(file)) {
                file.writeText(o.toString())
                tmp.delete()
            }
        } catch (_: Exception) { /* sessiz */ }
    }
}
