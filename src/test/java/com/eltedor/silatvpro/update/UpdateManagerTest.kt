package com.eltedor.silatvpro.update

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import android.os.Looper
import com.eltedor.silatvpro.testing.StubHosts
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSigningInfo

/**
 * The update flow against the stand-in update host: check, download (the test plays the system
 * DownloadManager, fetching the request's URL into its destination), verify, install intent.
 * The package manager plays the platform's APK parser: it is told what the stand-in APK holds.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)

    @Before fun setUp() {
        StubHosts.ensure()
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing("c0ffee")
        pm.setCanRequestPackageInstalls(true)
    }

    private fun signing(hex: String): SigningInfo {
        val info = SigningInfo::class.java.getDeclaredConstructor().newInstance()
        Shadow.extract<ShadowSigningInfo>(info).setSignatures(arrayOf(Signature(hex)))
        return info
    }

    private fun archiveSignedBy(hex: String) {
        val target = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/SilaTVPRO-32.apk")
        pm.setPackageArchiveInfo(target.absolutePath, PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = 32L
            signingInfo = signing(hex)
        })
    }

    /** Runs the main looper (and its delays) until [done] holds; the IO work runs on real threads. */
    private fun await(manager: UpdateManager, done: (UpdateUiState) -> Boolean): UpdateUiState {
        val end = System.nanoTime() + Duration.ofSeconds(60).toNanos()
        while (!done(manager.state.value)) {
            check(System.nanoTime() < end) { "timed out in ${manager.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
        }
        return manager.state.value
    }

    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java)) as ShadowDownloadManager

    /** Does the system DownloadManager's work for the one queued request, [corrupt] flips a byte. */
    private fun serveDownload(corrupt: Boolean) {
        val dm = downloads
        val id = (0L..10L).first { runCatching { dm.getRequest(it) }.getOrNull() != null }
        val request = shadowOf(dm.getRequest(id))
        val bytes = URL(request.uri.toString()).readBytes()
        if (corrupt) bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 1).toByte()
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        request.bytesSoFar = bytes.size.toLong()
        request.totalSize = bytes.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    private fun checkAndDownload(manager: UpdateManager, corrupt: Boolean): UpdateUiState {
        manager.checkManually()
        val available = await(manager) { it !is UpdateUiState.Checking && it !is UpdateUiState.Idle }
        assertTrue("$available", available is UpdateUiState.Available)
        val manifest = (available as UpdateUiState.Available).manifest
        assertEquals(32L, manifest.versionCode)
        assertTrue(manifest.apkUrl.startsWith("https://updates.example/"))
        manager.startDownload(manifest)
        await(manager) { downloads.requestCount > 0 }
        serveDownload(corrupt)
        return await(manager) { it is UpdateUiState.ReadyToInstall || it is UpdateUiState.Error }
    }

    @Test fun updateIsFoundDownloadedVerifiedAndHandedToTheInstaller() {
        archiveSignedBy("c0ffee")
        val manager = UpdateManager(app)
        assertTrue(checkAndDownload(manager, corrupt = false) is UpdateUiState.ReadyToInstall)
        manager.installVerifiedApk()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.eltedor.silatvpro.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun corruptedDownloadIsRefusedAndDeleted() {
        archiveSignedBy("c0ffee")
        val manager = UpdateManager(app)
        val state = checkAndDownload(manager, corrupt = true)
        assertTrue("$state", state is UpdateUiState.Error && state.message.contains("SHA-256"))
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates")
        assertFalse(File(dir, "SilaTVPRO-32.apk").exists())
    }

    @Test fun apkSignedByAnotherKeyIsRefused() {
        archiveSignedBy("badbad")
        val manager = UpdateManager(app)
        val state = checkAndDownload(manager, corrupt = false)
        assertTrue("$state", state is UpdateUiState.Error)
        manager.installVerifiedApk()
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
