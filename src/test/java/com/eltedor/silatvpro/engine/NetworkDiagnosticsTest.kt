package com.eltedor.silatvpro.engine

import com.eltedor.silatvpro.testing.StubHosts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The diagnostics' probes against the stand-in hosts; the ping goes to this machine (surefire's argLine in pom.xml). */
@RunWith(RobolectricTestRunner::class)
class NetworkDiagnosticsTest {
    private val pingHost = System.getProperty(NetworkDiagnostics.PING_HOST_PROPERTY)

    @After fun tearDown() { System.setProperty(NetworkDiagnostics.PING_HOST_PROPERTY, pingHost) }

    @Test fun probesReachTheStandInHosts() = runBlocking {
        StubHosts.ensure()
        assertTrue(NetworkDiagnostics.isInternetConnected())
        assertEquals("127.0.0.1", NetworkDiagnostics.publicIpAddress())
        assertNotNull(NetworkDiagnostics.measurePingMs())
        val down = NetworkDiagnostics.measureDownloadMbps()
        assertTrue("$down", down != null && down > 0.0)
        val up = NetworkDiagnostics.measureUploadMbps()
        assertTrue("$up", up != null && up > 0.0)
    }

    @Test fun pingWithNothingListeningGivesNoResult() = runBlocking {
        // Port 443 on a loopback address no server binds: every connect is refused.
        System.setProperty(NetworkDiagnostics.PING_HOST_PROPERTY, "127.0.0.2")
        assertNull(NetworkDiagnostics.measurePingMs())
    }
}
