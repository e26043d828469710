/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.eltedor.silatvpro.ui.components

object GroupSidebarDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
