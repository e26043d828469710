/*
 * Lists the known plugin types, each with its wire name, required and allowed config keys, and a
 * userServer flag.
 */
package com.eltedor.silatvpro.plugin

enum class PluginType(
    val wire: String,
    val requiredConfig: Set<String>,
    val allowedConfig: Set<String>,
    val userServer: Boolean,
) {
    PEERTUBE(
        wire = "peertube",
        requiredConfig = setOf("host"),
        allowedConfig = setOf("host"),
        userServer = false,
    ),

    JELLYFIN(
        wire = "jellyfin",
        requiredConfig = emptySet(),
        allowedConfig = emptySet(),
        userServer = true,
    ),

    PLEX(
        wire = "plex",
        requiredConfig = emptySet(),
        allowedConfig = emptySet(),
        userServer = true,
    );

    companion object {
        /**
         * Matches the wire string exactly, so "plex" gives PLEX while "Plex" or null gives null.
         */
        fun fromWire(value: String?) = entries.firstOrNull { it.wire == value }
    }
}
