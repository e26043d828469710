package com.eltedor.silatvpro.ui.theme

/**
 * Pure rules for the HOME PAGE row stack. Each row is toggleable (hidden from
 * Home) and reorderable.
 *
 * Android-free; the [LayoutOrder] core handles ordering/formatting.
 */
object HomeRowRules {

    // Row ids — stable, persisted (a rename would drop saved choices).
    const val HERO = "hero"
    const val LAST_LIVE = "last_live"
    const val CONTINUE = "continue"
    const val RECENT = "recent"
    const val FAVORITES = "favorites"
    const val LATEST_SERIES = "latest_series"
    const val PLATFORMS = "platforms"
    const val LATEST_MOVIES = "latest_movies"
    const val LIVE = "live"

    // Default top->bottom row stack.
    val DEFAULT_ORDER: List<String> =
        listOf(HERO, LAST_LIVE, CONTINUE, RECENT, FAVORITES, LATEST_SERIES, PLATFORMS, LATEST_MOVIES, LIVE)

    const val KEY_ORDER = "home_rows_order"
    const val KEY_HIDDEN = "home_rows_hidden"

    fun order(saved: String?): List<String> = LayoutOrder.parseOrder(saved, DEFAULT_ORDER)

    fun hidden(saved: String?): Set<String> = LayoutOrder.parseSet(saved, DEFAULT_ORDER.toSet())

    fun move(order: List<String>, id: String, delta: Int): List<String> =
        LayoutOrder.move(order, id, delta)

    fun canMove(order: List<String>, id: String, delta: Int): Boolean =
        LayoutOrder.canMove(order, id, delta)

    /** The rows that actually render, in order. */
    fun visible(order: List<String>, hidden: Set<String>): List<String> =
        order.filterNot { it in hidden }

    data class State(val order: List<String>, val hidden: Set<String>)

    fun load(read: (String) -> String?): State =
        State(order(read(KEY_ORDER)), hidden(read(KEY_HIDDEN)))

    fun save(state: State): Map<String, String> = mapOf(
        KEY_ORDER to LayoutOrder.format(state.order),
        KEY_HIDDEN to LayoutOrder.format(state.hidden),
    )

    fun defaultState(): State = load { null }

    fun setVisible(state: State, id: String, visible: Boolean): State {
        if (id !in DEFAULT_ORDER) return state // ignore unknown ids
        val hidden = if (visible) state.hidden - id else state.hidden + id
        return state.copy(hidden = hidden)
    }

    fun move(state: State, id: String, delta: Int): State =
        state.copy(order = LayoutOrder.move(state.order, id, delta))
}
