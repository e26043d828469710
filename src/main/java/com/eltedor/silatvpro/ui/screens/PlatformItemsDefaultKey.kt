package com.eltedor.silatvpro.ui.screens

// Default content type of the lazy items: none
object PlatformItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
