/*
 * Clears the app cache on the IO dispatcher, then shows a short translated toast that appears only
 * after clearing returns.
 */
package com.eltedor.silatvpro.ui.screens

import android.content.Context
import android.widget.Toast

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scope for this code: clear cache and notify
 */
private suspend fun clearCacheAndNotify(context: Context, lang: Lang, ) {
                    withContext(Dispatchers.IO) { clearAppCache(context) }
                    Toast.makeText(context, t("cache_cleared", lang), Toast.LENGTH_SHORT).show()
}
