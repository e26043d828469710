/*
 * A key function that returns null for whatever item it is given.
 */
package com.eltedor.silatvpro.ui.screens

private object NullItemKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? {
        return null
    }
}
