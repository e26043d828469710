package com.eltedor.silatvpro.ui.theme

/**
 * Shared, Android-free helpers for user-reorderable / user-toggleable id lists
 * (e.g. the home rows in [HomeRowRules]).
 */
object LayoutOrder {

    /** CSV separator used to persist an ordered id list in SharedPreferences. */
    const val SEPARATOR = ","

    /**
     * Parse a persisted order CSV against [defaults] (the canonical ordered ids).
     * - null/blank  -> [defaults] (returned untouched)
     * - drops unknown ids, de-duplicates, keeps first-seen order
     * - every known default is guaranteed present, inserted right after the
     *   nearest preceding default that is in the restored order, or at the front
     *   if none precede it.
     */
    fun parseOrder(saved: String?, defaults: List<String>): List<String> {
        if (saved.isNullOrBlank()) return defaults
        val known = defaults.toSet()
        val order = ArrayList<String>(defaults.size)
        for (raw in saved.split(SEPARATOR)) {
            val id = raw.trim()
            if (id in known && id !in order) order.add(id)
        }
        defaults.forEachIndexed { i, id ->
            if (id !in order) {
                // Insert straight after the nearest default that precedes it AND is
                // already in the restored [order] — not after a neighbour that is
                // itself still missing.
                val anchor = defaults.subList(0, i).lastOrNull { it in order }
                val insertAt = if (anchor == null) 0 else order.indexOf(anchor) + 1
                order.add(insertAt, id)
            }
        }
        return order
    }

    /** Parse a persisted set CSV (e.g. hidden rows), dropping unknown ids. */
    fun parseSet(saved: String?, known: Set<String>): Set<String> {
        if (saved.isNullOrBlank()) return emptySet()
        return saved.split(SEPARATOR)
            .map { it.trim() }
            .filter { it in known }
            .toCollection(LinkedHashSet())
    }

    /** Persist a collection of ids as the shared CSV format. */
    fun format(ids: Collection<String>): String = ids.joinToString(SEPARATOR)

    /**
     * Put [first] at the front and [last] at the end, keeping the remaining
     * entries of [order] in between. Ids not in [order] are ignored.
     */
    fun pinEnds(order: List<String>, first: String?, last: String?): List<String> {
        val middle = order.filter { it != first && it != last }
        return buildList {
            if (first != null && first in order) add(first)
            addAll(middle)
            if (last != null && last in order) add(last)
        }
    }

    /**
     * Move [id] by [delta] positions (-1 up / +1 down), never going out of
     * bounds, and returning [order] unchanged (same reference) when the move is
     * not legal so callers can detect no-ops. Items in [pinned] never move, and
     * a swap that would land on a pinned item is refused. Unknown id, out-of-range
     * delta, a pinned [id], or a pinned neighbour are all no-ops.
     */
    fun move(
        order: List<String>,
        id: String,
        delta: Int,
        pinned: Set<String> = emptySet()
    ): List<String> {
        if (delta != -1 && delta != 1) return order
        val from = order.indexOf(id)
        if (from < 0 || id in pinned) return order
        val to = from + delta
        if (to !in order.indices || order[to] in pinned) return order
        val mutable = order.toMutableList()
        mutable[from] = order[to]
        mutable[to] = id
        return mutable
    }

    /** True iff [move] would actually change the order. */
    fun canMove(order: List<String>, id: String, delta: Int, pinned: Set<String> = emptySet()): Boolean =
        move(order, id, delta, pinned) != order
}
