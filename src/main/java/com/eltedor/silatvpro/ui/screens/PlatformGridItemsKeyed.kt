/*
 * Turns a per-platform key function into one that looks the platform up by its list index.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.engine.PlatformEngine

class PlatformGridItemsKeyed(private val key: (PlatformEngine.Platform) -> Any, private val items: List<PlatformEngine.Platform>) : (Int) -> Any? {
    operator override fun invoke(index: Int): Any = key(items[index])
}
