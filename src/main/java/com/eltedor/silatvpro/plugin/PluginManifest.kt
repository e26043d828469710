/*
 * Holds one plugin's metadata: identity, version, type, source, string config by key, and
 * supported app version-code bounds, with no upper bound by default.
 */
package com.eltedor.silatvpro.plugin

data class PluginManifest(
    val schema: Int,
    val id: String,
    val name: String,
    val description: String,
    val version: String,
    val versionCode: Int,
    val type: PluginType,
    val source: PluginSource,
    val config: Map<String, String>,
    val minAppVersionCode: Int,
    val maxAppVersionCode: Int? = null,
)
