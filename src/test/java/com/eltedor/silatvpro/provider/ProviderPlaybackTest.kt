/*
 * Drives ProviderHub.prepare for a PeerTube item. The hub fetches the video's details and refuses
 * the item on licence or a disabled source; otherwise it probes the files in listed order and
 * returns Ready for the first file whose answer looks like playable media. The local router serves
 * two video records that differ only in licence id, plus per-resolution file URLs whose answers
 * decide which file wins.
 */
package com.eltedor.silatvpro.provider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A provider item through the hub: resolve, probe each file, hand a VOD channel to the player. */
class ProviderPlaybackTest {

    private val free = "9c9de5e8-0a1e-484a-b099-e80766180a6d"
    private val nonFree = "1b2c3d4e-0a1e-484a-b099-e80766180a6d"
    /**
     * 32 bytes with the signature string copied into the head and zeros after it; the 720p file
     * serves them as its body.
     */
    private val mp4 = ByteArray(32).also { "\u0000\u0000\u0000\u0020ftypisom".toByteArray(Charsets.ISO_8859_1).copyInto(it) }

    private fun video(uuid: String, licence: Int) = """{"uuid":"$uuid","name":"Night of the Living Dead",
        "licence":{"id":$licence,"label":"x"},"privacy":{"id":1},"state":{"id":1},"isLive":false,
        "files":[{"fileUrl":"https://framatube.org/static/web-videos/$uuid-1080.mp4","resolution":{"id":1080},"size":900},
                 {"fileUrl":"https://framatube.org/static/web-videos/$uuid-720.mp4","resolution":{"id":720},"size":500}]}"""

    private fun hosts() = LocalHosts { host, path, _ ->
        when {
            host != "framatube.org" -> LocalHosts.notFound
            path == "/api/v1/videos/$free" -> LocalHosts.json(video(free, 1))
            path == "/api/v1/videos/$nonFree" -> LocalHosts.json(video(nonFree, 4))
            // The 1080p file answers with a web page, the 720p one with real MP4 bytes.
            path.endsWith("-1080.mp4") -> Triple(200, "text/html", "<!DOCTYPE html><html></html>".toByteArray())
            path.endsWith("-720.mp4") -> Triple(206, "video/mp4", mp4)
            else -> LocalHosts.notFound
        }
    }

    private fun item(id: String) = SourceItem(
        providerId = "pt", id = id, title = "Night of the Living Dead",
        detailsUrl = "https://framatube.org/videos/watch/$id", licenseUrl = "",
    )

    @Test fun aProviderItemResolvesToTheFirstFileThatProbesPlayable() = hosts().use { h ->
        val hub = ProviderHub(DefaultProviders.create(h.fetcher), SourceRegistry(InMemorySourceStore()), h.fetcher)

        // The 1080p file is listed first but answers 200 with text/html, so the probe moves on to
        // the 720p file, which answers 206 with video/mp4 and the bytes above.
        val ready = hub.prepare(item(free)) as ProviderPlayback.Outcome.Ready

        assertEquals("https://framatube.org/static/web-videos/$free-720.mp4", ready.channel.url)
        assertTrue(ready.verified)
        assertFalse("a provider video is VOD, so it can resume", ready.channel.isLive)
        assertEquals(StreamKind.MP4, ready.stream.kind)
    }

    @Test fun aNonFreeLicenceOrADisabledSourceNeverReachesThePlayer() = hosts().use { h ->
        val registry = SourceRegistry(InMemorySourceStore())
        val hub = ProviderHub(DefaultProviders.create(h.fetcher), registry, h.fetcher)

        val refused = hub.prepare(item(nonFree)) as ProviderPlayback.Outcome.Unavailable
        assertTrue(refused.reason, refused.reason.contains("lisans"))
        // No .mp4 URL was requested, so the licence is checked from the details before any file is
        // probed.
        assertFalse(h.requests.any { it.endsWith(".mp4") })

        registry.setEnabled("peertube", false)
        assertTrue(hub.prepare(item(free)) is ProviderPlayback.Outcome.Unavailable)
    }
}
