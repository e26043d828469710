/*
 * Exercises ad blocking end to end. FilterListManager downloads a pinned filter list from the
 * local hosts, checks it against its sha256 and size, and parses and compiles it. The compiled
 * rules feed an AdBlockEngine that InAppBrowserWebViewClient consults on each subresource request
 * and when a page finishes. A second test does the same for a hosts-format list kept by
 * PrefsAdBlockStore, and a third parses a small inline list to check how conditional blocks,
 * options, exceptions and badfilter lines are sorted.
 */
package com.eltedor.silatvpro.provider.filter

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.eltedor.silatvpro.provider.AdBlockDomains
import com.eltedor.silatvpro.provider.AdBlockEngine
import com.eltedor.silatvpro.provider.AdBlockSources
import com.eltedor.silatvpro.provider.AdListUpdate
import com.eltedor.silatvpro.provider.AdPageTally
import com.eltedor.silatvpro.provider.CosmeticGuard
import com.eltedor.silatvpro.provider.HostsListParser
import com.eltedor.silatvpro.provider.PopupGuard
import com.eltedor.silatvpro.provider.StreamKind
import com.eltedor.silatvpro.provider.platform.FileFilterListStore
import com.eltedor.silatvpro.provider.platform.PrefsAdBlockStore
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder
import com.eltedor.silatvpro.testing.StubHosts
import com.eltedor.silatvpro.ui.dialog.InAppBrowserWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class FilterListTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val fetcher = SourceRegistryHolder.fetcher

    /** The stand-in host's file at [url] has this sha256 and size (stubs/data/lists.sha256). */
    private fun stubPin(url: String): Pair<String, Int> {
        // Walks up from the working directory until it finds a folder holding
        // stubs/data/lists.sha256.
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null && !File(dir, "stubs/data/lists.sha256").isFile) dir = dir.parentFile
        // Picks the first line whose last space-separated field is a suffix of url; if no line
        // matches, first throws NoSuchElementException.
        val line = File(dir, "stubs/data/lists.sha256").readLines().first { url.endsWith(it.substringAfterLast(' ')) }
        val (sha, size) = line.split(' ')
        return sha to size.toInt()
    }

    /**
     * Overrides the catalog entry's pin with the given hash and size, and lowers minRules to 5 so
     * the short served list is accepted.
     */
    private fun manager(sha: String, size: Int) = FilterListManager(
        FileFilterListStore(ctx),
        listOf(FilterListCatalog.EASYLIST.copy(sha256Hex = sha, sizeBytes = size, minRules = 5)),
    )

    /**
     * A bare GET subresource request, not for the main frame, with no redirect or user gesture, so
     * the client treats it as one of the page's sub-requests.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * Only the engine and the page URL held in the first state vary between calls; every other
     * argument is fresh default state.
     */
    private fun client(engine: AdBlockEngine, page: String) = InAppBrowserWebViewClient(
        engine, mutableStateOf(page), AdPageTally(), false, mutableStateOf<String?>(null), mutableIntStateOf(0),
        mutableStateOf<PopupGuard.Decision.AskUser?>(null), HashSet<StreamKind>(), AtomicInteger(), AtomicInteger(),
        CosmeticGuard.CollapseQueue(), mutableStateOf(false), mutableStateOf(false), mutableStateOf<String?>(null),
        mutableStateOf<String?>(null), mutableStateOf<String?>(null), mutableStateOf(false), mutableStateOf(false),
        true, mutableStateOf(false), mutableStateOf(false), {},
    )

    @Test fun filterListDownloadsVerifiesParsesAndTheWebViewClientBlocksAThirdPartyAdOnly() {
        StubHosts.ensure()
        val (sha, size) = stubPin(FilterListCatalog.EASYLIST.url)
        assertTrue(manager("0".repeat(64), size).download(fetcher, "easylist") is FilterListUpdate.Rejected)
        val m = manager(sha, size)
        // The served list yields 9 rules.
        assertEquals(FilterListUpdate.Updated("easylist", 9), m.download(fetcher, "easylist"))
        m.build()
        assertFalse(m.lastBuildFromCache)
        // a second manager over the same files builds from the compiled cache
        val cached = manager(sha, size).also { it.build() }
        assertTrue(cached.lastBuildFromCache)

        // The same checks run on the freshly built engine and the cached one, so the cache must
        // behave like the fresh build.
        for (mm in listOf(m, cached)) {
            val engine = AdBlockEngine(PrefsAdBlockStore(ctx))
            engine.setRequestFilter(RequestFilter.of(mm.engine!!))
            engine.setCosmeticFilter(mm.cosmetic, null)
            val view = WebView(ctx)
            val onNews = client(engine, "https://example.com/watch")
            // A blocked request gets a 204 response instead of the resource; a null return lets
            // the WebView load it.
            assertEquals(204, onNews.shouldInterceptRequest(view, request("https://ads.stub-ads.example/a.js"))?.statusCode)
            assertEquals(204, onNews.shouldInterceptRequest(view, request("https://cdn.other.example/banner/ads/1.png"))?.statusCode)
            assertNull(onNews.shouldInterceptRequest(view, request("https://example.com/story.js")))
            // the ad host's own site loads its first-party request
            assertNull(client(engine, "https://stub-ads.example/").shouldInterceptRequest(view, request("https://ads.stub-ads.example/a.js")))

            // the page's cosmetic rule is injected when the page finishes
            onNews.onPageFinished(view, "https://example.com/watch")
            assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("\".sponsored\""))
            assertEquals(listOf(".sponsored"), engine.cosmeticSelectors("https://www.example.com/"))
            assertEquals(emptyList<String>(), engine.cosmeticSelectors("https://other.example/"))
        }
    }

    @Test fun hostsListDownloadsParsesAndBlocksListedHosts() {
        StubHosts.ensure()
        val (sha, size) = stubPin(AdBlockSources.STEVENBLACK_URL)
        val pinned = AdBlockSources.PINNED.copy(sha256Hex = sha, sizeBytes = size, minEntries = 5)
        val engine = AdBlockEngine(PrefsAdBlockStore(ctx))
        // The first count is 11 for the served list.
        assertEquals(AdListUpdate.Updated(11, 0), engine.updateFromRemote(fetcher, pinned))
        // loadLists on a new engine reads what updateFromRemote stored, so the verdicts below come
        // from persisted data.
        val restarted = AdBlockEngine(PrefsAdBlockStore(ctx)).also { it.loadLists() }
        assertSame(BlockResponse.HOSTS_EMPTY, restarted.requestVerdict("https://track.stub-metrics.example/p.gif", "https://example.com/", false))
        assertNull(restarted.requestVerdict("https://cdn.example.com/p.gif", "https://example.com/", false))

        val r = HostsListParser.parse(
            "0.0.0.0 ads.example.com # tracker\n::\tpop.example.net\n127.0.0.1 other.example.org\n0.0.0.0 co.uk\n",
        )
        assertEquals(setOf("ads.example.com", "pop.example.net"), r.domains)
        assertEquals(2, r.rejectedLines)
        // The trailing dot and the extra labels are dropped, keeping one label above the co.uk
        // suffix.
        assertEquals("bbc.co.uk", AdBlockDomains.registrableDomain("www.news.bbc.co.uk."))
        assertFalse(AdBlockDomains.isThirdParty("cdn.site.test", "www.site.test"))
    }

    @Test fun parserKeepsConditionalBlocksOptionsAndBadfiltersApart() {
        val p = FilterListParser.parse(
            """
            ||a.example^
            ||b.example^${'$'}script,third-party,domain=x.com|~y.x.com
            ||c.example^${'$'}csp=script-src 'none'
            ||a.example^${'$'}badfilter
            !#if env_firefox
            ||firefox.example^
            !#else
            ||other.example^
            !#endif
            @@||x.com^${'$'}generichide
            x.com##+js(noop)
            """.trimIndent(),
            "t",
        )
        assertEquals(setOf("||a.example^"), p.badFilters)
        // The network filters, in order, are the plain a.example rule, the b.example rule with
        // options, the else branch's rule and the x.com exception. The csp line and the badfilter
        // line are not among them, and the env_firefox branch's rule is skipped.
        assertEquals(listOf("a.example", null, "other.example", null), p.network.map { it.pureHost })
        val b = p.network[1]
        assertEquals(FilterTypes.SCRIPT, b.types)
        assertEquals(Party.THIRD, b.party)
        assertEquals(NetworkFilter.COSMETIC_GENERIC_HIDE, p.network[3].cosmeticException)
        assertEquals(1, p.counts["secenek-desteklenmiyor"])
        assertEquals(1, p.counts["kosulla-kapali"])
        assertEquals(1, p.counts["kozmetik-betik"])
        val engine = NetworkFilterEngine.build(listOf(p))
        // The badfilter line cancels ||a.example^, so a request that rule would block passes.
        assertFalse(engine.match(FilterRequest("https://a.example/x.js", "https://x.com/", FilterTypes.SCRIPT)).blocked)
        assertTrue(engine.match(FilterRequest("https://b.example/x.js", "https://x.com/", FilterTypes.SCRIPT)).blocked)
        // ~y.x.com excludes that subdomain from domain=x.com.
        assertFalse(engine.match(FilterRequest("https://b.example/x.js", "https://y.x.com/", FilterTypes.SCRIPT)).blocked)
        // The @@ rule with $generichide sets page-level flags for x.com.
        assertEquals(NetworkFilter.COSMETIC_GENERIC_HIDE, engine.pageExceptionFlags("https://x.com/"))
    }
}
