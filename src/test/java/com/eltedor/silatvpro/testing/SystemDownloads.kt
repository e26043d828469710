package com.eltedor.silatvpro.testing

import android.app.Application
import android.app.DownloadManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the system's part in the app's update under Robolectric: the DownloadManager (it fetches each
 * queued request's URL into its destination and reports success) and the platform's APK parser (the
 * package manager is told what the stand-in APK holds: the app's package under the version it is
 * built for, signed by a given key). Used by UpdateManagerTest and the start's host (AppDriver).
 */
object SystemDownloads {
    /** The version the stand-in APK is built for (stubs/data/updates/release.json). */
    private const val APK_VERSION = 32L

    /** The installed app's signing key in the start; an update signed by it passes. */
    const val APP_KEY = "c0ffee"

    private fun signing(hex: String): SigningInfo {
        val info = SigningInfo::class.java.getDeclaredConstructor().newInstance()
        Shadow.extract<ShadowSigningInfo>(info).setSignatures(arrayOf(Signature(hex)))
        return info
    }

    /** Signs the installed app with [hex] and lets it request package installs. */
    fun signApp(app: Application, hex: String = APP_KEY) {
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing(hex)
        pm.setCanRequestPackageInstalls(true)
    }

    /**
     * Does the DownloadManager's work for each queued request not done yet: writes the URL's bytes
     * ([corrupt] flips one) to its destination, tells the package manager the file is the app's
     * package signed by [signedBy], and marks the request successful. Returns how many it served.
     */
    fun serve(app: Application, corrupt: Boolean = false, signedBy: String = APP_KEY): Int {
        val queued = ReflectionHelpers.getStaticField<Map<Long, DownloadManager.Request>>(ShadowDownloadManager::class.java, "requestMap")
        val pending = queued.values.map { shadowOf(it) }.filter { it.status != DownloadManager.STATUS_SUCCESSFUL }
        for (request in pending) {
            val bytes = URL(request.uri.toString()).readBytes()
            if (corrupt) bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 1).toByte()
            val file = File(request.destination.path!!).apply { parentFile!!.mkdirs() }
            file.writeBytes(bytes)
            shadowOf(app.packageManager).setPackageArchiveInfo(file.absolutePath, PackageInfo().apply {
                packageName = app.packageName
                longVersionCode = APK_VERSION
                signingInfo = signing(signedBy)
            })
            request.bytesSoFar = bytes.size.toLong()
            request.totalSize = bytes.size.toLong()
            request.status = DownloadManager.STATUS_SUCCESSFUL
        }
        return pending.size
    }
}
