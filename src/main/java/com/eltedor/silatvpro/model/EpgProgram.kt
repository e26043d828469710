package com.eltedor.silatvpro.model

/**
 * EPG yayın programı.
 * Zamanlar milisaniye cinsinden.
 */
data class EpgProgram(
    val channelTvgId: String,
    val title: String,
    val startMillis: Long,
    val stopMillis: Long,
    val iconUrl: String? = null,
    val desc: String? = null,
)
