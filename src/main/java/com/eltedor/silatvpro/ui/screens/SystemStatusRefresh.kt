package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.MainViewModel
import com.eltedor.silatvpro.SystemStatus

// Sistem durumunu yeniden ölçer; hata olursa durum null olur, sonunda kontrol bayrağı kapanır.
internal suspend fun refreshSystemStatus(
    vm: MainViewModel,
    status: MutableState<SystemStatus?>,
    checking: MutableState<Boolean>,
) {
    // Any Exception from the measurement becomes a null status, so checking is reset on both
    // success and failure.
    val result = try {
        vm.runSystemStatus()
    } catch (e: Exception) {
        null
    }
    status.value = result
    checking.value = false
}
