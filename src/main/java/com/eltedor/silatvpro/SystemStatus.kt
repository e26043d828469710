/*
 * Bundles connectivity and service availability flags with a separate EPG status value.
 */
package com.eltedor.silatvpro

data class SystemStatus(
    val internet: Boolean,
    val playlist: Boolean,
    val cloudflare: Boolean,
    val tmdb: Boolean,
    val epg: EpgStatus,
    val aceStream: Boolean
)
