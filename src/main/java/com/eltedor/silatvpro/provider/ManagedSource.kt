package com.eltedor.silatvpro.provider

/**
 * One entry of the [SourceRegistry]: a bundled provider (searched in-app through [providerId]) or
 * a web site (a starter site when [seeded], else one the user added).
 */
data class ManagedSource(
    val id: String,
    val name: String,
    val url: String,
    val kind: Kind,
    val enabled: Boolean = true,
    val providerId: String? = null,
    /** Added by the app (defaults or a migration), not by the user. */
    val seeded: Boolean = false,
    val reachability: Reachability = Reachability.UNCHECKED,
) {
    enum class Kind { WEB, PROVIDER }

    enum class Origin { PROVIDER, STARTER_SITE, USER_SITE }

    val origin: Origin
        get() = when {
            kind == Kind.PROVIDER -> Origin.PROVIDER
            seeded -> Origin.STARTER_SITE
            else -> Origin.USER_SITE
        }

    /** Providers keep their name and address; every site may be renamed or moved. */
    val editable: Boolean get() = kind == Kind.WEB

    /** Providers can only be disabled; sites can be deleted (starter sites come back through restoreDefaults). */
    val deletable: Boolean get() = kind == Kind.WEB

    val searchSupport: SearchSupport
        get() = if (kind == Kind.PROVIDER && providerId != null) SearchSupport.LICENSED_API else SearchSupport.NOT_SUPPORTED
}
