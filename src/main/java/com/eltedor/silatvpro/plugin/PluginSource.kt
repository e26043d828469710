/*
 * Records a plugin's publisher and homepage, with optional terms.
 */
package com.eltedor.silatvpro.plugin

data class PluginSource(
    val publisher: String,
    val homepage: String,
    val terms: String? = null,
)
