package com.eltedor.silatvpro.plugin

/** Trust settings for the hosted plugin catalog. */
data class PluginTrustPolicy(
    val catalogUrl: String,
    val signatureUrl: String,
    /** URL prefixes that plugin manifests are allowed to come from. */
    val allowedManifestPrefixes: List<String>,
    /** Public keys trusted for the catalog signature. */
    val trustedPublicKeys: List<String>,
    val maxCatalogBytes: Int = 256 * 1024,
)
