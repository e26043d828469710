package com.eltedor.silatvpro.ui.screens

/**
 * Key function that returns null for every item it is given.
 */
private object SeriesGridNoKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
