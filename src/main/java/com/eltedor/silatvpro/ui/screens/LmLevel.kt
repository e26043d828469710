package com.eltedor.silatvpro.ui.screens

import android.net.Uri

/** One level of the in-browser drill-down navigation stack. */
data class LmLevel(val treeUri: Uri, val documentId: String, val title: String)
