package com.eltedor.silatvpro.ui.dialog

// Default item key: no key for any item.
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null key.
     */
    override fun invoke(p1: Any?): Any? = null
}
