/*
 * Enumerates three playback targets; callers pick exactly one per playback.
 */
package com.eltedor.silatvpro.provider

enum class PlayTarget { SILATV_PLAYER, EXTERNAL_PLAYER, WEB_PLAYER }
