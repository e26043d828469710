/*
 * A key function that ignores its item and always returns null.
 */
package com.eltedor.silatvpro.ui.screens

private object CountryGridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
