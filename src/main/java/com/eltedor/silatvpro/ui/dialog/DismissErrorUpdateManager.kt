/*
 * Exposes UpdateManager dismissal as a plain function value, so calling it just forwards to
 * dismiss.
 */
package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.update.UpdateManager

internal class DismissErrorUpdateManager(
    private val updateManager: UpdateManager
) : () -> Unit {

    override fun invoke() {
        updateManager.dismiss()
    }
}
