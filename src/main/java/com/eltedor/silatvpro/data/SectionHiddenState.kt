package com.eltedor.silatvpro.data

import com.eltedor.silatvpro.i18n.MenuItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bölüm-başına kategori gizleme durumu: hangi bölüm hangi kategorileri gizliyor
 * (bölüm → kategori adları).
 *
 * Eski tek gizli-kategori seti [migrateFromLegacy] ile her grup bölümüne yansıtılır.
 *
 * Yalnız yönetilen bölümler ([CategorySections.isManaged]) kategori-gizlemeyi
 * destekler; diğerleri için [set] değişiklik yapmaz.
 */
class SectionHiddenState private constructor(
    private val map: LinkedHashMap<MenuItem, LinkedHashSet<String>>
) {
    constructor() : this(LinkedHashMap())

    /** Bu bölümde bu kategori gizli mi? */
    fun isHidden(section: MenuItem, id: String): Boolean = map[section]?.contains(id) == true

    /** Bir bölümde gizli kategori adları. */
    fun hiddenIn(section: MenuItem): Set<String> = map[section]?.toSet() ?: emptySet()

    /**
     * [hide] doğruysa [ids]'i (boş olmayanları) [section]'da gizle, değilse göster.
     * Yönetilmeyen bölümler için false döner (değişiklik yok).
     * Bölüm boşalırsa girdisi kaldırılır. Değişiklik olduysa true.
     */
    fun set(section: MenuItem, ids: Collection<String>, hide: Boolean): Boolean {
        if (!CategorySections.isManaged(section)) return false
        val set = map.getOrPut(section) { LinkedHashSet() }
        // Hiding drops blank names, but showing removes every given name unfiltered. getOrPut
        // creates an empty set even when showing, so the next line must prune it.
        val changed = if (hide) set.addAll(ids.filter { it.isNotBlank() }) else set.removeAll(ids.toSet())
        // No empty sets are kept, so equals and hashCode see a never-touched section and a fully
        // cleared one as equal.
        if (set.isEmpty()) map.remove(section)
        return changed
    }

    /** Bir bölümü sıfırla; gizli kategori varsa true. */
    fun clear(section: MenuItem): Boolean = map.remove(section)?.isNotEmpty() == true

    /** Bir kategoriyi hangi grup bölümleri gizliyor. */
    fun groupSectionsHiding(id: String): List<MenuItem> =
        CategorySections.GROUP_SECTIONS.filter { isHidden(it, id) }

    /** Tüm grup bölümlerinde gizli kategori adlarının birleşimi. */
    fun legacyUnion(): LinkedHashSet<String> {
        val out = LinkedHashSet<String>()
        // Duplicates across sections collapse. Order follows GROUP_SECTIONS, then insertion order.
        for (m in CategorySections.GROUP_SECTIONS) map[m]?.let { out.addAll(it) }
        return out
    }

    /**
     * The inner sets are copied too, so mutating the copy never changes this state.
     */
    fun copy(): SectionHiddenState = SectionHiddenState(
        LinkedHashMap(map.mapValues { LinkedHashSet(it.value) })
    )

    /**
     * [other]'ın [sections] için durumunu [this]'in kopyasının üstüne uygula (kalan bölümler korunur).
     */
    fun withSectionsFrom(other: SectionHiddenState, sections: Collection<MenuItem>): SectionHiddenState {
        val out = copy()
        sections.forEach { m ->
            out.map.remove(m)
            // The set is copied so that later edits to out never reach other. A section absent in
            // other ends up absent in out.
            other.map[m]?.let { out.map[m] = LinkedHashSet(it) }
        }
        return out
    }

    /** {"BÖLÜM":["kategori",...],...} — yalnız boş olmayan bölümler. */
    fun toJson(): JSONObject {
        val o = JSONObject()
        // Only sections in ALL_SECTIONS are written, in that list's order.
        for (m in CategorySections.ALL_SECTIONS) {
            val s = map[m]
            if (!s.isNullOrEmpty()) o.put(m.name, JSONArray(s.toList()))
        }
        return o
    }

    // İçerik eşitliği: yalnız map alanı karşılaştırılır.
    override fun equals(other: Any?): Boolean = other is SectionHiddenState && other.map == map
    override fun hashCode(): Int = map.hashCode()
    override fun toString(): String = map.toString()

    companion object {
        /**
         * Geri uyumluluk: eski [legacy] gizli-kategori setini (boş olmayan adları)
         * tüm grup bölümlerine aynı şekilde yansıt.
         */
        fun migrateFromLegacy(legacy: Collection<String>): SectionHiddenState {
            val s = SectionHiddenState()
            val ids = legacy.filter { it.isNotBlank() }
            if (ids.isNotEmpty()) {
                for (m in CategorySections.GROUP_SECTIONS) s.set(m, ids, hide = true)
            }
            return s
        }

        /** [toJson]'u geri al; null/bozuk girdide null döner. */
        fun fromJson(o: JSONObject?): SectionHiddenState? {
            if (o == null) return null
            // Any exception while reading yields null instead of a partial state.
            return runCatching {
                val s = SectionHiddenState()
                val keys = o.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    // Unknown section names are skipped. set also ignores unmanaged sections, so
                    // their entries are dropped on load.
                    val menu = MenuItem.entries.firstOrNull { it.name == name } ?: continue
                    val arr = o.optJSONArray(name) ?: continue
                    val ids = ArrayList<String>()
                    // Non-string elements are skipped rather than failing the whole object.
                    for (i in 0 until arr.length()) {
                        (arr.opt(i) as? String)?.let { ids.add(it) }
                    }
                    s.set(menu, ids, hide = true)
                }
                s
            }.getOrNull()
        }

        fun fromJsonString(raw: String?): SectionHiddenState? {
            if (raw.isNullOrBlank()) return null
            return runCatching { fromJson(JSONObject(raw)) }.getOrNull()
        }
    }
}
