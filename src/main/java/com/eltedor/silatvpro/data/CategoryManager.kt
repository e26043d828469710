/*
 * Keeps which group names are hidden in each menu section, plus one user-chosen order shared by
 * all sections, and saves both in SharedPreferences. init must run first: until it does, load and
 * persist return at once, so changes stay in memory only. load builds the per-section state from
 * the stored per-section JSON, or else from the flat hidden list, and copies the stored order.
 * Every successful change rewrites all three keys and increments version, so Compose readers of
 * version recompose. exportJson and importJson use the same three keys inside one JSON object.
 */
package com.eltedor.silatvpro.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eltedor.silatvpro.i18n.MenuItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kategori (grup) sistemi.
 * • Gizleme bölüm-başına tutulur.
 * • Sıra tek global listedir.
 *
 * Bölüm-başına kayıt yoksa eski düz hidden listesi tek kez bölümlere
 * dağıtılır ve kalıcılaştırılır.
 */
object CategoryManager {
    private const val PREFS = "sila_tv_categories"
    private const val KEY_HIDDEN = "hidden"
    private const val KEY_ORDER = "order"
    /**
     * Stores the per-section state. KEY_HIDDEN is still written on every save, as the union from
     * legacyUnion, so the flat list stays filled in.
     */
    private const val KEY_BY_SECTION = "hidden_by_section"

    private var prefs: SharedPreferences? = null
    /**
     * May hold names that are missing from the list a caller passes in. ordered() skips those, so
     * stale entries do no harm.
     */
    private val order = mutableListOf<String>()
    private var sections = SectionHiddenState()

    // Gizleme/sıra değişikliklerinde artar; Compose gözlemcilerini yeniler.
    var version by mutableStateOf(0)
        private set
    private fun bump() { version++ }

    fun init(context: Context) {
        // Later calls do nothing, even with a different Context. The application context is used
        // so that no Activity is held by this singleton.
        if (prefs != null) return
        prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        load()
    }

    private fun load() {
        val sp = prefs ?: return
        order.clear()
        val fallbackIds = mutableSetOf<String>()
        try {
            // A parse failure is swallowed. The set keeps whatever was read before the error,
            // possibly nothing.
            val arr = JSONArray(sp.getString(KEY_HIDDEN, "[]"))
            for (i in 0 until arr.length()) fallbackIds.add(arr.getString(i))
        } catch (_: Throwable) {}
        try {
            val arr = JSONArray(sp.getString(KEY_ORDER, "[]"))
            for (i in 0 until arr.length()) order.add(arr.getString(i))
        } catch (_: Throwable) {}
        // When fromJsonString yields null, the flat list is spread over the sections and saved
        // right away, so the migration happens only once.
        sections =
            SectionHiddenState.fromJsonString(runCatching { sp.getString(KEY_BY_SECTION, null) }.getOrNull())
                ?: run {
                    val migrated = SectionHiddenState.migrateFromLegacy(fallbackIds)
                    // The migrated state is assigned before persist() because persist() serializes
                    // the sections field. Without this it would write the old state.
                    sections = migrated
                    persist()
                    migrated
                }
    }

    private fun persist() {
        val sp = prefs ?: return
        val legacy = JSONArray(sections.legacyUnion().toList()).toString()
        val sec = sections.toJson()
        sp.edit()
            .putString(KEY_HIDDEN, legacy)
            .putString(KEY_ORDER, JSONArray(order.toList()).toString())
            .putString(KEY_BY_SECTION, sec.toString())
            .apply()
    }

    /** Bir grubun seçilen bölümde gizli olup olmadığı. */
    fun isHidden(section: MenuItem, id: String): Boolean = sections.isHidden(section, id)

    /** Gizle/göster — değişiklik varsa kalıcılaşır ve bump eder. */
    fun setHidden(section: MenuItem, id: String, hide: Boolean) {
        setHiddenFor(section, listOf(id), hide)
    }

    fun setHiddenFor(section: MenuItem, ids: Collection<String>, hide: Boolean) {
        // Saving and bumping happen only when set reports true, which avoids needless writes and
        // recompositions.
        if (sections.set(section, ids, hide)) { persist(); bump() }
    }

    fun showAllIn(section: MenuItem) {
        if (sections.clear(section)) { persist(); bump() }
    }

    // ─── Hesaplamalı API (bölüm kapsamlı) ────────────────────────────

    fun visible(section: MenuItem, all: List<String>): List<String> =
        ordered(all).filter { !sections.isHidden(section, it) }

    /** Bu grubu hangi grup bölümlerinin gizlediği. */
    fun hiddenSectionsOf(cat: String): List<MenuItem> =
        sections.groupSectionsHiding(cat)

    /** Grup, TÜM grup bölümlerinde gizliyse true. */
    fun isHidden(cat: String): Boolean =
        CategorySections.GROUP_SECTIONS.all { sections.isHidden(it, cat) }

    /** Grubu tüm grup bölümlerinde birlikte gizler/gösterir. */
    fun setHidden(cat: String, hide: Boolean) {
        setHiddenForAllGroupSections(listOf(cat), hide)
    }

    fun setHiddenForAllGroupSections(cats: Collection<String>, hide: Boolean) {
        var changed = false
        // Every group section is updated. changed becomes true if any one of them reports a
        // change.
        for (s in CategorySections.GROUP_SECTIONS) {
            if (sections.set(s, cats, hide)) changed = true
        }
        if (changed) {
            persist()
            bump()
        }
    }

    fun ordered(all: List<String>): List<String> {
        val allSet = all.toSet()
        val out = mutableListOf<String>()
        // Known names come first, in the saved order, and anything else in all is appended.
        // Example: order [B, X, A] and all [A, B, C] give [B, A, C]. X is skipped and C goes at
        // the end.
        for (g in order) if (g in allSet && g !in out) out.add(g)
        for (g in all) if (g !in out) out.add(g)
        return out
    }

    /**
     * Tümünde gizli olmayan gruplar (herhangi bir bölüm göstermeye yetiyor),
     * kullanıcı sırasını korur.
     */
    fun visible(all: List<String>): List<String> =
        ordered(all).filter { !isHidden(it) }

    fun moveUp(cat: String, all: List<String>) = move(cat, all, -1)
    fun moveDown(cat: String, all: List<String>) = move(cat, all, +1)

    fun showAll() {
        var changed = false
        for (s in CategorySections.GROUP_SECTIONS) {
            if (sections.clear(s)) changed = true
        }
        if (changed) {
            persist()
            bump()
        }
    }

    fun resetOrder() {
        // An empty order already means natural order, so this returns without a write or a bump.
        if (order.isEmpty()) return
        order.clear()
        persist()
        bump()
    }

    /**
     * Grup gizleme/sırasını JSON olarak aktar. Eski düz `hidden` alanı
     * uyumluluk için de tutulur; `hidden_by_section` bölüm durumunu taşır.
     */
    fun exportJson(): String = JSONObject()
        .put(KEY_HIDDEN, JSONArray(sections.legacyUnion().toList()))
        .put(KEY_ORDER, JSONArray(order.toList()))
        .put(KEY_BY_SECTION, sections.toJson())
        .toString()

    /**
     * Aktarımı yaz + bump. Başarı döner. `hidden_by_section` yoksa eski
     * liste bölümlere dağıtılır ve ID bölümleri mevcut durumdan korunur.
     */
    fun importJson(raw: String): Boolean = runCatching {
        // Any exception here makes the result false. sections and order are assigned only after
        // all parsing succeeds, so bad input leaves the current state unchanged.
        val o = JSONObject(raw)
        val listedIds = mutableSetOf<String>()
        val ordered = mutableListOf<String>()
        o.optJSONArray(KEY_HIDDEN)?.let { a ->
            for (i in 0 until a.length()) listedIds.add(a.getString(i))
        }
        o.optJSONArray(KEY_ORDER)?.let { a ->
            for (i in 0 until a.length()) ordered.add(a.getString(i))
        }
        // If the key is present but does not parse, the throw makes the import fail. If it is
        // absent, ID sections keep their current state.
        val newState = if (o.has(KEY_BY_SECTION)) {
            SectionHiddenState.fromJson(o.optJSONObject(KEY_BY_SECTION))
                ?: throw IllegalStateException("bozuk $KEY_BY_SECTION")
        } else {
            SectionHiddenState.migrateFromLegacy(listedIds)
                .withSectionsFrom(sections, CategorySections.ID_SECTIONS)
        }
        sections = newState
        // The order is replaced entirely. An input with no order key clears it.
        order.clear()
        order.addAll(ordered)
        persist(); bump()
        true
    }.getOrDefault(false)

    // ─── Dahili ─────────────────────────────────────────────────────

    private fun move(cat: String, all: List<String>, delta: Int) {
        // The full ordered list is saved back, so order afterwards holds every name. Example: an
        // empty order, all [A, B, C] and moveDown(A) give i 0 and j 1, and the result is [B, A,
        // C].
        val list = ordered(all).toMutableList()
        val i = list.indexOf(cat)
        if (i < 0) return
        val j = i + delta
        // Moving the first item up, or the last item down, changes nothing and triggers no save.
        if (j < 0 || j >= list.size) return
        list.removeAt(i)
        list.add(j, cat)
        order.clear()
        order.addAll(list)
        persist()
        bump()
    }
}
