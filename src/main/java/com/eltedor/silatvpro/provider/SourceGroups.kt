package com.eltedor.silatvpro.provider

/**
 * Groups the source list for the management screen: providers first, then
 * every site (user-added, then starter) under one group.
 */
object SourceGroups {

    class Split(val providers: List<ManagedSource>, val sites: List<ManagedSource>)

    /**
     * Providers come first, then user sites ahead of starter sites. Each origin keeps its input
     * order, and origins not matched here appear in neither group.
     */
    fun split(all: List<ManagedSource>): Split {
        val providers = all.filter { it.origin == ManagedSource.Origin.PROVIDER }
        val userSites = all.filter { it.origin == ManagedSource.Origin.USER_SITE }
        val starterSites = all.filter { it.origin == ManagedSource.Origin.STARTER_SITE }
        return Split(providers, userSites + starterSites)
    }
}
