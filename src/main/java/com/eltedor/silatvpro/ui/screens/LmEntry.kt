package com.eltedor.silatvpro.ui.screens

import android.net.Uri

/** One entry inside the currently-open folder. */
data class LmEntry(
    val name: String,
    val documentUri: Uri,
    val documentId: String,
    val isDir: Boolean,
)
