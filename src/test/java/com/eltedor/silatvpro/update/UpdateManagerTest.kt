package com.eltedor.silatvpro.update

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.eltedor.silatvpro.testing.StubHosts
import com.eltedor.silatvpro.testing.SystemDownloads
import java.io.File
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
import org.robolectric.shadows.ShadowDownloadManager

/**
 * The update flow against the stand-in update host: check, download ([SystemDownloads] plays the
 * system DownloadManager and tells the package manager what the stand-in APK holds), verify, install intent.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StubHosts.ensure()
        SystemDownloads.signApp(app)
    }

    /** Runs the main looper (and its delays) until [done] holds; the IO work runs on real threads. */
    private fun await(manager: UpdateManager, done: (UpdateUiState) -> Boolean): UpdateUiState {
        // A 60-second wall-clock limit; on timeout the failure message carries the last state.
        val end = System.nanoTime() + Duration.ofSeconds(60).toNanos()
        while (!done(manager.state.value)) {
            check(System.nanoTime() < end) { "timed out in ${manager.state.value}" }
            // Advances the main looper's clock by 250 ms, running any delayed tasks now due; the
            // short real sleep lets the IO threads progress between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
        }
        return manager.state.value
    }

    /**
     * Cast to Robolectric's shadow to read how many download requests were enqueued.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java)) as ShadowDownloadManager

    private fun checkAndDownload(manager: UpdateManager, corrupt: Boolean, signedBy: String = SystemDownloads.APP_KEY): UpdateUiState {
        manager.checkManually()
        // Waits for any state past checking, rather than for Available directly, so an Error fails
        // fast with the state in the message.
        val available = await(manager) { it !is UpdateUiState.Checking && it !is UpdateUiState.Idle }
        assertTrue("$available", available is UpdateUiState.Available)
        val manifest = (available as UpdateUiState.Available).manifest
        assertEquals(32L, manifest.versionCode)
        assertTrue(manifest.apkUrl.startsWith("https://updates.example/"))
        manager.startDownload(manifest)
        // SystemDownloads can only serve a request the manager has already enqueued.
        await(manager) { downloads.requestCount > 0 }
        SystemDownloads.serve(app, corrupt, signedBy)
        return await(manager) { it is UpdateUiState.ReadyToInstall || it is UpdateUiState.Error }
    }

    @Test fun updateIsFoundDownloadedVerifiedAndHandedToTheInstaller() {
        val manager = UpdateManager(app)
        assertTrue(checkAndDownload(manager, corrupt = false) is UpdateUiState.ReadyToInstall)
        // The install intent must be ACTION_VIEW of an APK through the app's file-provider URI,
        // with read permission granted to the installer.
        manager.installVerifiedApk()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.eltedor.silatvpro.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun afterARestartTheStartsCheckKeepsTheDownloadReadyToInstall() {
        assertTrue(checkAndDownload(UpdateManager(app), corrupt = false) is UpdateUiState.ReadyToInstall)
        // A new manager on the same application must come back to ReadyToInstall without checking
        // or downloading again.
        val restarted = UpdateManager(app)
        await(restarted) { it is UpdateUiState.ReadyToInstall }
        // The startup check must leave the finished download ready to install.
        restarted.checkAutomaticallyOnce()
        val state = await(restarted) { it !is UpdateUiState.Checking }
        assertTrue("$state", state is UpdateUiState.ReadyToInstall)
    }

    @Test fun aDownloadCancelledAndStartedAgainIsNotUndoneByTheFirstOnesPoll() {
        val manager = UpdateManager(app)
        manager.checkManually()
        val manifest = (await(manager) { it is UpdateUiState.Available } as UpdateUiState.Available).manifest
        // Each poll of the first download waits 750 ms; a second of waiting passes one.
        val pastAPoll = { repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(20) } }
        manager.startDownload(manifest)
        pastAPoll()
        // The first download is cancelled after at least one of its polls; the second download is
        // the one served.
        manager.cancelDownload()
        manager.startDownload(manifest)
        SystemDownloads.serve(app)
        pastAPoll()
        // The first download's pending poll must not turn the second download's result into an
        // error.
        val state = await(manager) { it is UpdateUiState.ReadyToInstall || it is UpdateUiState.Error }
        assertTrue("$state", state is UpdateUiState.ReadyToInstall)
    }

    @Test fun corruptedDownloadIsRefusedAndDeleted() {
        val manager = UpdateManager(app)
        val state = checkAndDownload(manager, corrupt = true)
        // A corrupt file fails the SHA-256 check, and the error message names the check.
        assertTrue("$state", state is UpdateUiState.Error && state.message.contains("SHA-256"))
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates")
        // The refused APK, named after version code 32, is deleted from the updates folder.
        assertFalse(File(dir, "SilaTVPRO-32.apk").exists())
    }

    @Test fun apkSignedByAnotherKeyIsRefused() {
        val manager = UpdateManager(app)
        // "badbad" differs from SystemDownloads.APP_KEY, so the APK's signer does not match the
        // app.
        val state = checkAndDownload(manager, corrupt = false, signedBy = "badbad")
        assertTrue("$state", state is UpdateUiState.Error)
        manager.installVerifiedApk()
        // After a refusal, installVerifiedApk starts no activity.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
