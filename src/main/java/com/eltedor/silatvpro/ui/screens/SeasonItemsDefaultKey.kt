package com.eltedor.silatvpro.ui.screens

/**
 * Key function that returns null for any item, ignoring its argument.
 */
private object SeasonItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
