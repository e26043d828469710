package com.eltedor.silatvpro.plugin

/** One entry of the signed plugin catalog; [typeWire] is the type as written in the catalog. */
data class PluginCatalogItem(
    val id: String,
    val name: String,
    val description: String,
    val version: String,
    val versionCode: Int,
    val typeWire: String,
    val publisher: String,
    val manifestUrl: String,
    /** Lowercase hex SHA-256 of the manifest bytes. */
    val sha256: String,
    val sizeBytes: Int,
)
