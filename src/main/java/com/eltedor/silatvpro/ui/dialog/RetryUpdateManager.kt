/*
 * Packages UpdateManager.retry as a no-argument function, so each invocation triggers one retry
 * call.
 */
package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.update.UpdateManager

internal class RetryUpdateManager(
    private val updateManager: UpdateManager
) : () -> Unit {

    override fun invoke() {
        updateManager.retry()
    }
}
