package com.eltedor.silatvpro.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.eltedor.silatvpro.i18n.MenuItem

/**
 * Observable nav menu layout (order + visibility), persisted under the
 * `nav_menu_order` and `nav_menu_hidden` SharedPreferences keys.
 */
object NavMenuController {

    private const val PREFS = "sila_tv_prefs"

    private val stateHolder = mutableStateOf(NavMenuRules.defaultState())
    private val state: NavMenuRules.State get() = stateHolder.value
    private fun setState(v: NavMenuRules.State) { stateHolder.value = v }

    private var loaded = false

    /** Full ordered list (includes hidden). Read this in Compose. */
    val order: List<MenuItem> get() = toItems(state.order)

    /** Hidden items (read in Compose so the picker reacts to toggles). */
    val hidden: Set<MenuItem> get() = toItems(state.hidden.toList()).toSet()

    /** The items actually shown, in order. Read this in Compose. */
    val visibleItems: List<MenuItem>
        get() = toItems(NavMenuRules.visible(state.order, state.hidden))

    /** Load once from disk. Safe to call repeatedly. */
    fun init(context: Context) {
        if (loaded) return
        reload(context)
    }

    /** Force re-read from disk. */
    fun reload(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        setState(NavMenuRules.load { k -> runCatching { prefs.getString(k, null) }.getOrNull() })
        loaded = true
    }

    fun isLocked(item: MenuItem): Boolean = item.name in NavMenuRules.LOCKED

    /** Whether focus must move off [selected] given the current hidden set. */
    fun mustLeave(selected: MenuItem): Boolean =
        NavMenuRules.mustLeave(selected.name, state.hidden)

    fun isVisible(item: MenuItem): Boolean =
        isLocked(item) || item.name !in state.hidden

    fun canMove(item: MenuItem, delta: Int): Boolean =
        NavMenuRules.canMove(state.order, item.name, delta)

    fun setVisible(context: Context, item: MenuItem, visible: Boolean) {
        update(context, NavMenuRules.setVisible(state, item.name, visible))
    }

    fun move(context: Context, item: MenuItem, delta: Int) {
        update(context, NavMenuRules.move(state, item.name, delta))
    }

    fun reset(context: Context) {
        setState(NavMenuRules.defaultState())
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("nav_menu_order").remove("nav_menu_hidden").apply()
    }

    private fun update(context: Context, newState: NavMenuRules.State) {
        if (newState == state) return
        setState(newState)
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        NavMenuRules.save(newState).forEach { (k, v) -> e.putString(k, v) }
        e.apply()
    }

    private fun toItems(names: List<String>): List<MenuItem> =
        names.mapNotNull { n -> MenuItem.entries.firstOrNull { it.name == n } }
}
