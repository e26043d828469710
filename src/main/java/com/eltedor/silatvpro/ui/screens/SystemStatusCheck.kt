/*
 * Runs the view model's system status check, storing its result (or null when an Exception is
 * thrown), then resets the checking flag.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.MainViewModel
import com.eltedor.silatvpro.SystemStatus

/**
 * Scope for this code: system status check
 */
private suspend fun checkSystemStatus(model: MainViewModel, statusState: MutableState<SystemStatus?>, checkingState: MutableState<Boolean>, ) {
            statusState.value = try {
                model.runSystemStatus()
            } catch (e: Exception) {
                null
            }
            // This is reached after a result or a caught Exception, so the checking indicator is
            // turned off either way.
            checkingState.value = false
}
