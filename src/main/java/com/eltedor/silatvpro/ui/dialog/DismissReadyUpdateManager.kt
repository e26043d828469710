/*
 * Wraps the given UpdateManager in a callable object whose invocation forwards directly to
 * dismiss.
 */
package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.update.UpdateManager

internal class DismissReadyUpdateManager(
    private val updateManager: UpdateManager
) : () -> Unit {

    override fun invoke() {
        updateManager.dismiss()
    }
}
