package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.update.UpdateManager

/**
 * Scope for this code: automatic check toggle
 */
internal class AutomaticCheckToggle(
    private val receiver: UpdateManager
) : (Boolean) -> Unit {
    /**
     * Forwards each toggle value unchanged to the update manager's automatic-check setting.
     */
    override fun invoke(it: Boolean) = receiver.setAutomaticCheckEnabled(it)
}
