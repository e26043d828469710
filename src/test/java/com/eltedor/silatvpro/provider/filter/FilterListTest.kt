package com.eltedor.silatvpro.provider.filter

import com.eltedor.silatvpro.provider.AdBlockDomains
import com.eltedor.silatvpro.provider.AdBlockEngine
import com.eltedor.silatvpro.provider.HostsListParser
import com.eltedor.silatvpro.provider.HttpFetcher
import com.eltedor.silatvpro.provider.HttpResponse
import com.eltedor.silatvpro.provider.platform.FileFilterListStore
import com.eltedor.silatvpro.provider.platform.PrefsAdBlockStore
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class FilterListTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val list = """
        [Adblock Plus 2.0]
        ! Title: test list
        ||ads.example^
        /banner/*/ad.js${'$'}script,third-party
        @@||ads.example/ok.js
        !#if env_firefox
        ||firefox-only.example^
        !#endif
        site.test##.ad-banner
        site.test##.x:has-text(Ad)
    """.trimIndent().toByteArray()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.responseHeaders.add("Content-Type", "text/plain")
            ex.sendResponseHeaders(200, list.size.toLong()); ex.responseBody.use { it.write(list) }
        }
        start()
    }

    /** Sends https://host/path to the local server and reports the https URL as the final one. */
    private val fetcher = object : HttpFetcher {
        override fun get(url: String, headers: Map<String, String>, maxBytes: Int): HttpResponse {
            val c = URL("http://127.0.0.1:${server.address.port}" + URI(url).path).openConnection()
            return HttpResponse(200, c.contentType, url, c.getInputStream().use { it.readBytes() })
        }
    }

    private val source = FilterListCatalog.EASYLIST.copy(
        url = "https://raw.githubusercontent.com/test/easylist.txt",
        sha256Hex = FilterListManager.sha256Hex(list), sizeBytes = list.size, minRules = 2,
    )

    @After fun stop() = server.stop(0)

    private fun manager(src: FilterListSource) = FilterListManager(FileFilterListStore(ctx), listOf(src), setOf(src.url))

    @Test fun downloadedListVerifiesItsHashAndBlocksAThirdPartyAdWhileFirstPartyPasses() {
        assertTrue(manager(source.copy(sha256Hex = "0".repeat(64))).download(fetcher, "easylist") is FilterListUpdate.Rejected)
        val m = manager(source)
        assertEquals(FilterListUpdate.Updated("easylist", 3), m.download(fetcher, "easylist"))
        assertNotNull(m.build())
        assertFalse(m.lastBuildFromCache)

        // a second manager over the same files builds from the compiled cache
        val cached = manager(source).also { it.build() }
        assertTrue(cached.lastBuildFromCache)
        for (mm in listOf(m, cached)) {
            val engine = AdBlockEngine(PrefsAdBlockStore(ctx))
            engine.setRequestFilter(RequestFilter.of(mm.engine!!))
            val page = "https://site.test/watch"
            assertNotNull(engine.requestVerdict("https://ads.example/x.js", page, false))
            assertNotNull(engine.requestVerdict("https://cdn.other.example/banner/1/ad.js", page, false))
            assertNull(engine.requestVerdict("https://site.test/banner/1/ad.js", page, false))
            assertNull(engine.requestVerdict("https://ads.example/ok.js", page, false))
            assertNull(engine.requestVerdict("https://firefox-only.example/a.js", page, false))
        }
    }

    @Test fun cosmeticRuleYieldsItsSelectorForItsSiteOnly() {
        val m = manager(source).also { it.download(fetcher, "easylist"); it.build() }
        val engine = AdBlockEngine(PrefsAdBlockStore(ctx))
        engine.setCosmeticFilter(m.cosmetic, null)
        assertEquals(listOf(".ad-banner"), engine.cosmeticSelectors("https://www.site.test/page"))
        assertEquals(emptyList<String>(), engine.cosmeticSelectors("https://other.test/page"))
        assertEquals(1, m.cosmetic!!.rejectedCount)
    }

    @Test fun hostsListParsesBlockRoutesOnly() {
        val r = HostsListParser.parse(
            "127.0.0.1 localhost\n0.0.0.0 ads.example.com # tracker\n::\tpop.example.net\n" +
                "127.0.0.1 other.example.org\n0.0.0.0 co.uk\n",
        )
        assertEquals(setOf("ads.example.com", "pop.example.net"), r.domains)
        assertEquals(2, r.rejectedLines)
        assertEquals("bbc.co.uk", AdBlockDomains.registrableDomain("www.news.bbc.co.uk."))
        assertFalse(AdBlockDomains.isThirdParty("cdn.site.test", "www.site.test"))
    }
}
