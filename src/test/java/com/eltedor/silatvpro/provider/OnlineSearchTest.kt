/*
 * Runs OnlineSearchService over the default providers, with every request answered by an
 * in-process LocalHosts router, then checks the report. Matching titles from different providers
 * collapse into one group, each enabled source gets exactly one SourceReport with its state, and a
 * disabled source is neither reported nor contacted. The router answers Internet Archive and a
 * PeerTube instance with fixed JSON, answers NASA with a 503 and answers everything else with not
 * found.
 */
package com.eltedor.silatvpro.provider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The search across providers: grouped results, one report per source, disabled sources skipped. */
class OnlineSearchTest {

    private val ptId = "9c9de5e8-0a1e-484a-b099-e80766180a6d"

    /**
     * Routes on host and path only; the query is ignored, so any search term gets the same answer.
     */
    private fun hosts() = LocalHosts { host, path, query ->
        when {
            host == "archive.org" && path == "/advancedsearch.php" -> LocalHosts.json(
                """{"response":{"numFound":2,"docs":[
                  {"identifier":"night_of_the_living_dead","title":"Night of the Living Dead","year":"1968",
                   "licenseurl":"https://creativecommons.org/publicdomain/mark/1.0/"},
                  {"identifier":"other_film","title":"Other Film","licenseurl":"https://creativecommons.org/licenses/by-nc/4.0/"}]}}""")
            host == "framatube.org" && path == "/api/v1/search/videos" -> LocalHosts.json(
                """{"total":1,"data":[{"uuid":"$ptId","name":"Night of the Living Dead (1968)",
                  "licence":{"id":1},"privacy":{"id":1},"originallyPublishedAt":"1968-10-01T00:00:00Z"}]}""")
            host == "framatube.org" && path == "/api/v1/search/video-playlists" -> LocalHosts.json("""{"data":[]}""")
            // An empty 503 body, which drives that source's report to FAILED.
            host == "images-api.nasa.gov" -> Triple(503, "text/plain", ByteArray(0))
            else -> LocalHosts.notFound
        }
    }

    @Test fun searchGroupsResultsAcrossProvidersWithOneReportPerSource() = hosts().use { h ->
        val registry = SourceRegistry(InMemorySourceStore())
        registry.setEnabled("wikimedia-commons", false)
        val service = OnlineSearchService(registry, DefaultProviders.create(h.fetcher))

        val report = service.search("night of the living dead")

        // single() fails unless the Internet Archive doc and the PeerTube video, both titled Night
        // of the Living Dead with 1968 as their year, end up in one group.
        val group = report.groups.single()
        assertEquals(1968, group.year)
        assertEquals(listOf("Internet Archive", "PeerTube (framatube.org)"), group.sourceNames)
        val bySource = report.sources.associateBy { it.sourceId }
        assertEquals(SourceReport.State.SEARCHED, bySource.getValue("internet-archive").state)
        assertEquals(1, bySource.getValue("internet-archive").count)
        // Two docs come back but the count is 1, and the message carries "elenen: 1".
        assertTrue(bySource.getValue("internet-archive").message!!.contains("elenen: 1"))
        assertEquals(SourceReport.State.SEARCHED, bySource.getValue("peertube").state)
        assertEquals(SourceReport.State.FAILED, bySource.getValue("nasa-ivl").state)
        assertEquals(SourceReport.State.NOT_SUPPORTED, bySource.getValue(SourceCatalog.BELGESELX_ID).state)
        // The disabled provider is neither reported nor asked.
        assertFalse("wikimedia-commons" in bySource)
        // Request log entries start with the host, so no entry for commons.wikimedia.org means
        // that provider was never called.
        assertFalse(h.requests.any { it.startsWith("commons.wikimedia.org") })
    }

    @Test fun aDisabledSourceSearchedAloneIsReportedDisabled() = hosts().use { h ->
        val registry = SourceRegistry(InMemorySourceStore())
        registry.setEnabled("peertube", false)
        val report = OnlineSearchService(registry, DefaultProviders.create(h.fetcher)).search("night", "peertube")

        assertEquals(SourceReport.State.DISABLED, report.sources.single().state)
        assertTrue(report.groups.isEmpty())
        assertTrue(h.requests.isEmpty())
    }
}
