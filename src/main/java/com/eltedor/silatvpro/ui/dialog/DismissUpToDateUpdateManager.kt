/*
 * Adapts UpdateManager to a function type; every invocation calls dismiss, with nothing returned.
 */
package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.update.UpdateManager

internal class DismissUpToDateUpdateManager(
    private val updateManager: UpdateManager
) : () -> Unit {

    override fun invoke() {
        updateManager.dismiss()
    }
}
