package com.eltedor.silatvpro.player

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.testing.StubHosts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AloulaResolverTest {
    @Test fun quranChannelResolvesToTheStreamOfItsPlayerApi() = runBlocking {
        // Must run first, since the resolver reaches its host by its own name, which the test JVM
        // maps to 127.0.0.1.
        StubHosts.ensure()
        val result = AloulaResolver.resolve(Channel(name = "Al Quran Al Kareem", group = "Dini", url = "aloula://quran"))
        assertEquals(
            AloulaResolver.Result.Resolved(
                "https://streams.example/live/al-quran.m3u8",
                AloulaResolver.Target.QURAN,
                mapOf("Origin" to "https://www.aloula.sa", "Referer" to "https://www.aloula.sa/"),
            ),
            result,
        )
    }
}
