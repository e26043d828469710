package com.eltedor.silatvpro.search

import com.eltedor.silatvpro.model.Channel

/**
 * Akıllı arama — Türkçe harf ve büyük/küçük harf katlama (İ/ı/ş/ğ/ü/ö/ç dahil),
 * token bazlı (AND) eşleşme, dizi adı eşleşmesi ve puana göre sıralama.
 */
object SmartSearch {

    /** Tek bir katalog kaydı: katlanmış ad + katlanmış dizi adı önbelleği. */
    class Entry(
        val channel: Channel,
        val foldedName: String,
        val foldedSeries: String
    )

    /**
     * Türkçe-bilinçli katlama: İ→i, I→i, ı→i, ş,ğ,ü,ö,ç→temel harf, büyük→küçük.
     * Diakritik önemsiz — "altin satilik" = "altın satılık".
     */
    fun fold(text: String): String {
        /**
         * 'İ' becomes 'I' before lowercase(). Locale-independent lowercasing would turn 'İ' into
         * 'i' plus a combining dot, and then substring matches would fail.
         */
        return text.replace('İ', 'I')
            .lowercase()
            .replace('ı', 'i')
            .replace('ğ', 'g')
            .replace('ü', 'u')
            .replace('ş', 's')
            .replace('ö', 'o')
            .replace('ç', 'c')
    }

    /** Sorguyu katlayıp harf/rakam token'larına böler ("yeni asker izle" → 3 token). */
    fun tokenize(query: String): List<String> {
        val folded = fold(query)
        val tokens = ArrayList<String>(4)
        val sb = StringBuilder()
        for (c in folded) {
            // Any character that is not a letter or digit splits tokens and is dropped.
            // "yeni-asker!" gives ["yeni", "asker"].
            if (c.isLetterOrDigit()) {
                sb.append(c)
            } else if (sb.isNotEmpty()) {
                tokens.add(sb.toString())
                sb.setLength(0)
            }
        }
        if (sb.isNotEmpty()) tokens.add(sb.toString())
        return tokens
    }

    /** Arama için bir kez indeks kur. */
    fun buildIndex(channels: List<Channel>): List<Entry> {
        val index = ArrayList<Entry>(channels.size)
        for (c in channels) {
            index.add(Entry(c, fold(c.name), c.seriesName?.let { fold(it) } ?: ""))
        }
        return index
    }

    /** Tüm token'lar ad veya dizi adında mı? (AND) */
    private fun matchesEntry(e: Entry, tokens: List<String>): Boolean {
        for (t in tokens) {
            if (!e.foldedName.contains(t) && !e.foldedSeries.contains(t)) return false
        }
        return true
    }

    /**
     * Puanlama: tam ad eşleşmesi > başlangıç > alt-dize; dizi adı eşleşmesi daha az puan;
     * uzun adlara küçük ceza.
     */
    private fun score(e: Entry, tokens: List<String>, phrase: String): Int {
        var s = 0
        val n = e.foldedName
        if (phrase.isNotEmpty()) {
            s += when {
                n == phrase -> 1000
                n.startsWith(phrase) -> 500
                n.contains(phrase) -> 200
                else -> 0
            }
        }
        for (t in tokens) {
            s += when {
                n == t -> 120
                n.startsWith(t) -> 80
                n.contains(t) -> 50
                // Series names count only when the token is absent from the name, and they add the
                // smallest amount.
                e.foldedSeries.contains(t) -> 25
                else -> 0
            }
        }
        // Uzun adlara küçük ceza (en fazla 120 karaktere kadar).
        s -= minOf(n.length, 120) / 12
        // For the name "yeni asker" and the query "Yeni ASKER": 1000 for the phrase, 80 for
        // "yeni", 50 for "asker", minus 0, giving 1130.
        return s
    }

    /** Sorguyla eşleşen kanalları puana göre azalan sırada döndür. */
    fun search(index: List<Entry>, query: String): List<Channel> {
        val tokens = tokenize(query)
        if (tokens.isEmpty()) return emptyList()
        // The phrase is rebuilt with single spaces. A name with punctuation between the words
        // therefore never gets the phrase bonus.
        val phrase = tokens.joinToString(" ")

        val scored = ArrayList<Pair<Entry, Int>>()
        for (e in index) {
            if (matchesEntry(e, tokens)) {
                scored.add(e to score(e, tokens, phrase))
            }
        }
        // The sort is stable, so equal scores keep their index order.
        scored.sortByDescending { it.second }

        // Aynı ad, dizi adı ve türdeki kayıtları yalnızca bir kez göster.
        val seen = HashSet<String>(scored.size * 2)
        val out = ArrayList<Channel>(scored.size)
        for ((e, _) in scored) {
            val c = e.channel
            // Tür ayraçlı anahtar: aynı adlı canlı kanal ile film ayrı sonuç olarak kalır.
            val cat = if (c.seriesName != null) 'S' else if (c.isLive || c.isAceStream) 'T' else 'M'
            // Results are sorted first, so the highest-scored duplicate is the one kept.
            if (seen.add(e.foldedName + "|" + e.foldedSeries + "|" + cat)) out.add(c)
        }
        return out
    }

    /** Ad veya dizi adında tüm token'lar var mı? */
    fun matches(name: String, seriesName: String?, tokens: List<String>): Boolean {
        // No tokens matches everything here, whereas search returns an empty list.
        if (tokens.isEmpty()) return true
        val n = fold(name)
        val s = seriesName?.let { fold(it) } ?: ""
        for (t in tokens) {
            if (!n.contains(t) && !s.contains(t)) return false
        }
        return true
    }

    /** Yalnızca adda tüm token'lar var mı? */
    fun matchesName(name: String, tokens: List<String>): Boolean {
        if (tokens.isEmpty()) return true
        val n = fold(name)
        for (t in tokens) {
            if (!n.contains(t)) return false
        }
        return true
    }
}
