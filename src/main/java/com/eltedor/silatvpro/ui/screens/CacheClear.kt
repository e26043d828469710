package com.eltedor.silatvpro.ui.screens

import android.content.Context
import android.widget.Toast
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uygulama önbelleğini IO dispatcher'ında temizler ve bir Toast gösterir.
internal suspend fun clearCacheAndNotify(context: Context, lang: Lang) {
    withContext(Dispatchers.IO) { clearAppCache(context) }
    // This runs after withContext returns, on the caller's context, so the Toast appears only once
    // clearing has finished.
    Toast.makeText(context, t("cache_cleared", lang), Toast.LENGTH_SHORT).show()
}

/** Deletes everything under the app's cache directory (playlist cache, EPG cache, images). */
private fun clearAppCache(context: Context) {
    context.cacheDir.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
}
