package com.eltedor.silatvpro.ui.theme

import com.eltedor.silatvpro.i18n.MenuItem

/**
 * Sol nav menüsü öğelerinin görünürlüğü ve sıralaması.
 *
 * Tercihler (tamamı String):
 *  - [KEY_ORDER]  → gösterim sırasındaki id listesi
 *  - [KEY_HIDDEN] → gizli id seti
 *
 * Kilitli öğeler ([LOCKED]) — Ana Ekran (HOME) ve Ayarlar (SETTINGS) — gizlenemez,
 * taşınamaz ve başa/sona sabitlenir.
 */
object NavMenuRules {

    /**
     * Both keys hold String values and are read through the same nullable reader. save writes both
     * keys every time, so after the first save DEFAULT_HIDDEN never applies again.
     */
    const val KEY_ORDER = "nav_menu_order"
    const val KEY_HIDDEN = "nav_menu_hidden"

    /** Görünümü ve sırası asla değişmeyen tepe hedefler. */
    val LOCKED: Set<String> = setOf("HOME", "SETTINGS")

    /** Varsayılan sıra MenuItem enum sırasıdır; varsayılan olarak yalnızca SEARCH gizlidir. */
    val DEFAULT_ORDER: List<String> = MenuItem.entries.map { it.name }
    /**
     * This default is used only when KEY_HIDDEN is absent. Any stored value replaces it rather
     * than adding to it, so SEARCH is hidden later only if the saved set names it. LOCKED ids are
     * always removed from a parsed set, even if stored.
     */
    val DEFAULT_HIDDEN: Set<String> = setOf("SEARCH")

    /** Kayıtlı sıra → çözülmüş liste; Ana Ekran başa, Ayarlar sona sabitlenir. */
    fun order(saved: String?): List<String> = LayoutOrder.pinEnds(
        LayoutOrder.parseOrder(saved, DEFAULT_ORDER),
        "HOME",
        "SETTINGS",
    )

    /** Kayıtlı gizli id seti → çözülmüş set; kayıt yoksa varsayılan, kilitliler asla gizli değildir. */
    fun hidden(saved: String?): Set<String> =
        if (saved == null) DEFAULT_HIDDEN
        else LayoutOrder.parseSet(saved, DEFAULT_ORDER.toSet()) - LOCKED

    /** Öğeyi [delta] kadar taşır; kilitli öğeler taşınmaz. */
    fun move(order: List<String>, id: String, delta: Int): List<String> =
        LayoutOrder.move(order, id, delta, LOCKED)

    /** Öğe bu yönde taşınabilir mi. */
    fun canMove(order: List<String>, id: String, delta: Int): Boolean =
        LayoutOrder.canMove(order, id, delta, LOCKED)

    /** Çalışma zamanı görünüm listesi: sıra korunur, gizliler süzülür; kilitliler HER ZAMAN kalır. */
    fun visible(order: List<String>, hidden: Set<String>): List<String> =
        order.filter { it !in hidden || it in LOCKED }

    /** Nav menüsü durumu: sıra ve gizli set. */
    data class State(val order: List<String>, val hidden: Set<String>)

    /** Tercih okuyucusundan durumu yükler. */
    fun load(read: (String) -> String?): State =
        State(order(read(KEY_ORDER)), hidden(read(KEY_HIDDEN)))

    /** Kalıcılaşacak anahtar/değer çiftleri. */
    fun save(state: State): Map<String, String> =
        mapOf(
            KEY_ORDER to LayoutOrder.format(state.order),
            KEY_HIDDEN to LayoutOrder.format(state.hidden),
        )

    /** Hiç kayıt yokken çözülen varsayılan durum. */
    fun defaultState(): State = load { null }

    /** Görünürlük anahtarı; kilitli ve bilinmeyen id'ler değişmez. */
    fun setVisible(state: State, id: String, visible: Boolean): State =
        if (id in LOCKED || id !in DEFAULT_ORDER) state // locked never hidden; unknown ids never valid
        else state.copy(hidden = if (visible) state.hidden - id else state.hidden + id)

    /** Durumdaki sırayı [move] ile günceller. */
    fun move(state: State, id: String, delta: Int): State =
        state.copy(order = move(state.order, id, delta))

    /** Seçili öğe gizlendiyse (ve kilitli değilse) ondan ayrılınmalı. */
    fun mustLeave(selected: String, hidden: Set<String>): Boolean =
        selected !in LOCKED && selected in hidden
}
