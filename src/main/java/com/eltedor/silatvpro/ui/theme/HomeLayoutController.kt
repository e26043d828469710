/*
 * Holds the home page's row order and hidden set in Compose state so readers re-render, loading
 * and saving it through HomeRowRules in SharedPreferences. init reads disk once and reload forces
 * a re-read; setVisible and move compute a new state and persist it only if it changed, while
 * reset restores defaults and deletes both keys.
 */
package com.eltedor.silatvpro.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/** Observable home-row layout (order + visibility). Read the computed values in
 *  Compose so the toggles/reorder re-render. Mirrors [NavMenuController]. */
object HomeLayoutController {

    private const val PREFS = "sila_tv_prefs"

    /**
     * Starts at the defaults, so reads made before init see the default row stack.
     */
    private val stateHolder = mutableStateOf(HomeRowRules.defaultState())
    private val state: HomeRowRules.State get() = stateHolder.value
    private fun setState(v: HomeRowRules.State) { stateHolder.value = v }

    private var loaded = false

    val order: List<String> get() = state.order

    val visibleRows: List<String>
        get() = HomeRowRules.visible(state.order, state.hidden)

    fun init(context: Context) {
        if (loaded) return
        reload(context)
    }

    fun reload(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A failing read becomes null, which load treats as unsaved and falls back to defaults.
        setState(HomeRowRules.load { k -> runCatching { prefs.getString(k, null) }.getOrNull() })
        loaded = true
    }

    fun isVisible(row: String): Boolean = row !in state.hidden

    fun canMove(row: String, delta: Int): Boolean =
        HomeRowRules.canMove(state.order, row, delta)

    fun setVisible(context: Context, row: String, visible: Boolean) {
        update(context, HomeRowRules.setVisible(state, row, visible))
    }

    fun move(context: Context, row: String, delta: Int) {
        update(context, HomeRowRules.move(state, row, delta))
    }

    fun reset(context: Context) {
        setState(HomeRowRules.defaultState())
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(HomeRowRules.KEY_ORDER).remove(HomeRowRules.KEY_HIDDEN).apply()
    }

    private fun update(context: Context, newState: HomeRowRules.State) {
        // Data class equality skips the write for no-op changes, such as moving the top row up.
        if (newState == state) return
        setState(newState)
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        HomeRowRules.save(newState).forEach { (k, v) -> e.putString(k, v) }
        e.apply()
    }
}
