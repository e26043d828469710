/*
 * A key function that returns null for every argument.
 */
package com.eltedor.silatvpro.ui.screens

private object EpgScheduleNullKey : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? = null
}
