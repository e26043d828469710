/*
 * Pairs a PlatformEngine platform with an integer count.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.engine.PlatformEngine

data class HomePlatformEntry(
    val platform: PlatformEngine.Platform,
    val count: Int
)
