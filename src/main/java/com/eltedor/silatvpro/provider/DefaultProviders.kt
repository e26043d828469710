/*
 * Builds the default source providers, all sharing one HttpFetcher, and returns them keyed by
 * their ids.
 */
package com.eltedor.silatvpro.provider

object DefaultProviders {
    fun create(fetcher: HttpFetcher): Map<String, SourceProvider> {
        val ia = InternetArchiveProvider(fetcher)
        val pt = PeerTubeProvider(fetcher)
        val wm = WikimediaCommonsProvider(fetcher)
        val nasa = NasaImageVideoProvider(fetcher)

        // Insertion order is kept, and a repeated id would replace the earlier entry.
        return linkedMapOf(
            ia.id to ia,
            pt.id to pt,
            wm.id to wm,
            nasa.id to nasa
        )
    }
}
