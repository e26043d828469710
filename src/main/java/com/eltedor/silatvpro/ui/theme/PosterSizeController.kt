/*
 * Keeps the poster size choice in Compose state, read once from the app's shared preferences and
 * written back on every change, and scales grid cell sizes by the percentage AppearanceController
 * holds. Until init runs, size stays NORMAL.
 */
package com.eltedor.silatvpro.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp

object PosterSizeController {

    enum class Size(val key: String) {
        SMALL("small"),
        NORMAL("normal"),
        LARGE("large");

        companion object {
            /**
             * Null or unrecognised keys fall back to NORMAL.
             */
            fun fromKey(k: String?) = entries.firstOrNull { it.key == k } ?: NORMAL
        }
    }

    private const val PREFS = "sila_tv_prefs"

    var size by mutableStateOf(Size.NORMAL)
        private set

    private var loaded = false

    fun init(context: Context) {
        if (loaded) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        size = Size.fromKey(prefs.getString("poster_size", null))
        loaded = true
    }

    fun set(context: Context, newSize: Size) {
        size = newSize
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("poster_size", newSize.key)
            .apply()
    }

    fun gridMinSize(normal: Dp): Dp {
        val appearancePct = AppearanceController.posterScalePct
        if (appearancePct == 100) return normal
        // For example, 120 dp at 80 percent gives 96 dp.
        return normal * (appearancePct / 100f)
    }
}
