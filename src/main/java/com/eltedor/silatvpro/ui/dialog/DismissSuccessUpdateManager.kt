/*
 * A callable wrapper whose invocation calls dismissSuccess on the held UpdateManager, rather than
 * plain dismiss.
 */
package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.update.UpdateManager

internal class DismissSuccessUpdateManager(
    private val updateManager: UpdateManager
) : () -> Unit {

    override fun invoke() {
        updateManager.dismissSuccess()
    }
}
