package com.eltedor.silatvpro

import android.net.Uri

/**
 * May return null, so callers must handle a missing name.
 */
private fun MainViewModel.resolveDisplayName(uri: Uri): String? = queryDisplayName(uri)
