package com.eltedor.silatvpro.provider

/** What a scoped search covers; see [SourceScopes]. */
sealed class SourceScope {
    object All : SourceScope()
    object Licensed : SourceScope()
    object Web : SourceScope()
    object M3u : SourceScope()

    /** One provider entry of the registry. */
    data class Provider(
        val sourceId: String,
        val providerId: String,
        val name: String,
        val enabled: Boolean,
    ) : SourceScope()
}
