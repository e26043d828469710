/*
 * Holds a parsed plugin catalog: schema number, catalog version and entries.
 */
package com.eltedor.silatvpro.plugin

data class PluginCatalog(
    val schema: Int,
    val catalogVersion: Long,
    val items: List<PluginCatalogItem>
)
