/*
 * Returns readChildren's result for the level unchanged, null included.
 */
package com.eltedor.silatvpro.ui.screens

import android.content.Context

private suspend fun loadFolderChildren(context: Context, level: LmLevel): List<LmEntry>? = readChildren(context, level)
