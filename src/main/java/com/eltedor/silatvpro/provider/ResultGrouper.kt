package com.eltedor.silatvpro.provider

import java.text.Normalizer

/**
 * Sonuçları normalize edilmiş başlık + yıla göre gruplar. Normalize edilmiş başlık
 * aynı ama yılı eksik bir kayıt, tek bir yıllı gruba oturuyorsa onunla birleştirilir.
 */
object ResultGrouper {

    /** Başlık normalizasyonu: küçük harf, diakritik yok, TR ı→i, boşluk/noktalama yok. */
    fun normalizeTitle(raw: String): String {
        var s = raw.lowercase()
        // Dotless ı has no NFD decomposition, so Turkish letters are mapped before marks are
        // stripped.
        s = s.replace('ı', 'i').replace('ş', 's').replace('ğ', 'g')
            .replace('ü', 'u').replace('ö', 'o').replace('ç', 'c')
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
        s = s.replace(Regex("\\p{M}+"), "")
        // Yıl son parantezini çıkar: "(2023)" sonu.
        s = s.replace(Regex("\\((19|20)\\d{2}\\)\\s*$"), " ")
        s = s.replace(Regex("[^a-z0-9]+"), " ").trim()
        // Yaygın önekleri hafifçe sadeleştir ("the ", "a ", "an ").
        s = s.removePrefix("the ").removePrefix("a ").removePrefix("an ")
        // "The Matrix (1999)" becomes "matrix".
        return s.replace(" ", "")
    }

    fun group(results: List<OnlineResult>): List<ResultGroup> {
        // Önce (normalizedTitle + year) üzerinden kabaca grupla.
        val buckets = LinkedHashMap<String, MutableList<OnlineResult>>()
        for (r in results) {
            val key = normalizeTitle(r.item.title)
            // Results whose title normalizes to nothing, such as pure punctuation, are left out of
            // every group.
            if (key.isEmpty()) continue
            // The normalized title holds only a-z and 0-9, so splitting on '|' below is
            // unambiguous.
            val groupKey = key + "|" + (r.item.year?.toString() ?: "")
            buckets.getOrPut(groupKey) { mutableListOf() }.add(r)
        }

        // Yılı eksik anahtarları, yıllı tek bir gruba birleştir.
        val merged = LinkedHashMap<String, MutableList<OnlineResult>>()
        for ((groupKey, list) in buckets) {
            val (title, yearPart) = groupKey.substringBefore('|') to groupKey.substringAfter('|')
            if (yearPart.isEmpty()) {
                val candidates = buckets.keys.filter {
                    it.substringBefore('|') == title && it.substringAfter('|').isNotEmpty()
                }
                // A year-less bucket joins a dated one only when exactly one year matches its
                // title; with none or several it stays separate.
                if (candidates.size == 1) {
                    merged.getOrPut(candidates[0]) { mutableListOf() }.addAll(list)
                    continue
                }
            }
            merged.getOrPut(groupKey) { mutableListOf() }.addAll(list)
        }

        return merged.map { (groupKey, list) ->
            val display = list.first().item.title
            val year = list.firstNotNullOfOrNull { it.item.year }
            val thumb = list.firstNotNullOfOrNull { it.item.thumbnailUrl }
            val desc = list.firstNotNullOfOrNull { it.item.description }
            ResultGroup(groupKey, display, year, thumb, desc, list)
        }
    }
}
