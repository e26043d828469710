package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.update.UpdateManager

// Otomatik güncelleme kontrolü ayarını değiştiren fonksiyon.
internal fun UpdateManager.automaticCheckSetter(): (Boolean) -> Unit = { setAutomaticCheckEnabled(it) }
