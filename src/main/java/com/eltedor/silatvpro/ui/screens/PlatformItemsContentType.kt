/*
 * Resolves a list index to its platform, then returns that platform's content type.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.engine.PlatformEngine

class PlatformItemsContentType(private val contentType: (PlatformEngine.Platform) -> Any?, private val items: List<PlatformEngine.Platform>) : (Int) -> Any? {
    operator override fun invoke(index: Int): Any? = contentType(items[index])
}
