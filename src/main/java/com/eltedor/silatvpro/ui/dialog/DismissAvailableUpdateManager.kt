/*
 * Turns the held UpdateManager into a no-argument function, where each invocation calls its
 * dismiss method.
 */
package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.update.UpdateManager

internal class DismissAvailableUpdateManager(
    private val updateManager: UpdateManager
) : () -> Unit {

    override fun invoke() {
        updateManager.dismiss()
    }
}
