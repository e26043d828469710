/*
 * Content-type function that ignores its item and always returns null.
 */
package com.eltedor.silatvpro.ui.screens

internal object HomePlatformRowDefaultContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
