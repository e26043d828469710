package com.eltedor.silatvpro.ui.screens

// Default grid item key: none.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key leaves the grid to key each item by its position.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
