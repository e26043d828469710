package com.eltedor.silatvpro.ui.components

// Default LazyColumn content type: every group row shares the same (null) type.
internal object GroupSidebarNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every row keeps all rows in one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
