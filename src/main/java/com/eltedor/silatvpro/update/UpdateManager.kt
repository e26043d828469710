/*
 * Checks an HTTPS JSON manifest for a build newer than version code 31, downloads its APK through
 * the system DownloadManager, verifies the file and hands it to the system installer. Progress
 * goes out through one UpdateUiState flow: Checking leads to Available, UpToDate, Idle or Error,
 * and a download moves through Downloading and Verifying to ReadyToInstall or Error. The pending
 * download id and manifest JSON are stored in UpdatePreferences, so a new instance resumes
 * monitoring or verification from its constructor. Coroutines run on the main dispatcher and push
 * network calls, DownloadManager queries and hashing to IO. The fields for the current id, the
 * cancel flag and the APK file are shared by monitor, cancelDownload and the install path.
 */
package com.eltedor.silatvpro.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each instance drives one update flow. The UI observes state and calls the check, download,
 * cancel, retry and install methods in response to it.
 */
class UpdateManager(context: Context) {

    /**
     * Holds the application context rather than the caller's context, so the manager does not keep
     * an Activity alive.
     */
    private val appContext = context.applicationContext
    private val preferences = UpdatePreferences(appContext)
    /**
     * The !! makes construction throw if the DownloadManager service cannot be obtained.
     */
    private val downloads = appContext.getSystemService(DownloadManager::class.java)!!
    /**
     * With SupervisorJob, one failing launched coroutine does not cancel the others.
     * Main.immediate keeps every state write on the main thread and runs it at once when the
     * caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A manifest check fails within 15 seconds at most: 8 s to connect, 10 s per read and 15 s for
     * the whole call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()
    /**
     * Starts from the stored preference; setAutomaticCheckEnabled keeps the store and this flow in
     * step.
     */
    private val _automaticCheckEnabled = MutableStateFlow(preferences.automaticCheckEnabled)
    val automaticCheckEnabled: StateFlow<Boolean> = _automaticCheckEnabled.asStateFlow()
    private val _successVersion = MutableStateFlow<String?>(null)
    val successVersion: StateFlow<String?> = _successVersion.asStateFlow()

    /**
     * Held only in memory, so an automatic check runs at most once for each instance of this
     * class.
     */
    private var checkedThisSession = false
    /**
     * The APK of the tracked download. deleteApk clears it when that file is removed, which turns
     * installVerifiedApk into a no-op.
     */
    private var downloadedApk: File? = null
    /**
     * Set by cancelDownload and checked by the monitor loop between polls and before it reports an
     * error, together with whether its id is still [currentDownloadId] (a restart resets the flag).
     */
    @Volatile private var downloadCancelled = false
    /**
     * -1 means no download is tracked. A monitor loop ends as soon as this value differs from its
     * own id.
     */
    private var currentDownloadId = -1L
    /**
     * The last manifest that parsed successfully; retry reuses it to restart a download without a
     * new check.
     */
    var latestManifest: UpdateManifest? = null
        private set

    init {
        // When the preferences report the success notice for 31 as due, "4.0.1" is exposed until
        // dismissSuccess acknowledges 31.
        if (preferences.shouldShowSuccess(31L)) {
            _successVersion.value = "4.0.1"
        }
        // Runs on every construction, so a download stored by an earlier instance is picked up
        // again.
        resumePendingDownload()
    }

    fun checkAutomaticallyOnce() {
        // The flag is set before the check launches, so a failed automatic check is not repeated
        // in the same instance.
        if (checkedThisSession || !_automaticCheckEnabled.value) return
        checkedThisSession = true
        checkForUpdates(manual = false)
    }

    fun checkManually() = checkForUpdates(manual = true)

    fun setAutomaticCheckEnabled(enabled: Boolean) {
        preferences.automaticCheckEnabled = enabled
        _automaticCheckEnabled.value = enabled
    }

    /**
     * Download and verification cannot be dismissed. Dismissing ReadyToInstall returns to Idle but
     * leaves the file and the stored pending download in place.
     */
    fun dismiss() {
        if (_state.value !is UpdateUiState.Downloading &&
            _state.value !is UpdateUiState.Verifying
        ) {
            _state.value = UpdateUiState.Idle
        }
    }

    fun dismissSuccess() {
        preferences.acknowledgeVersion(31L)
        _successVersion.value = null
    }

    private fun checkForUpdates(manual: Boolean) {
        // When called on the main thread, Main.immediate sets Checking synchronously, so a second
        // call returns here. A download being fetched, verified or ready to install is kept, not
        // replaced by the check's Available or Idle.
        if (_state.value is UpdateUiState.Checking || _state.value is UpdateUiState.Downloading ||
            _state.value is UpdateUiState.Verifying || _state.value is UpdateUiState.ReadyToInstall
        ) return
        scope.launch {
            // Checking carries the manual flag so observers can tell a user-triggered check from
            // an automatic one.
            _state.value = UpdateUiState.Checking(manual)
            val result = withContext(Dispatchers.IO) { fetchManifest() }
            result.onSuccess { manifest ->
                latestManifest = manifest
                // For example, a manifest versionCode of 32 gives Available. A versionCode of 31
                // gives UpToDate on a manual check and Idle on an automatic one.
                _state.value = if (manifest.versionCode > 31L) {
                    UpdateUiState.Available(manifest)
                } else if (manual) {
                    UpdateUiState.UpToDate
                } else {
                    UpdateUiState.Idle
                }
            }.onFailure { error ->
                Log.e(
                    UPDATE_TAG,
                    "checkForUpdates BAŞARISIZ (manual=$manual) url=https://updates.example/silatvpro/version.json → " +
                        "${error.javaClass.name}: ${error.message}",
                    error,
                )
                // Automatic checks fail silently back to Idle after logging; only a manual check
                // shows an error.
                _state.value = if (manual) {
                    UpdateUiState.Error("Güncelleme kontrol edilemedi.", userVisible = true)
                } else {
                    UpdateUiState.Idle
                }
            }
        }
    }

    /**
     * runCatching turns every thrown error into Result.failure, including require failures, IO
     * errors and parse errors.
     */
    private fun fetchManifest(): Result<UpdateManifest> = runCatching {
        require(Uri.parse("https://updates.example/silatvpro/version.json").scheme.equals("https", true))
        Log.i(UPDATE_TAG, "fetchManifest: GET https://updates.example/silatvpro/version.json")
        client.newCall(Request.Builder().url("https://updates.example/silatvpro/version.json").get().build())
            .execute().use { response ->
                val finalUrl = response.request.url
                val contentType = response.header("Content-Type") ?: "<yok>"
                Log.i(
                    UPDATE_TAG,
                    "fetchManifest: HTTP ${response.code} ${response.message} | " +
                        "finalUrl=$finalUrl | https=${finalUrl.isHttps} | contentType=$contentType | " +
                        "contentLength=${response.body?.contentLength() ?: -1L}",
                )
                require(response.isSuccessful) {
                    "Manifest request failed: HTTP ${response.code} (finalUrl=$finalUrl)"
                }
                require(finalUrl.isHttps) {
                    "Manifest redirect left HTTPS (finalUrl=$finalUrl)"
                }
                val body = response.body ?: throw IOException("Boş yanıt gövdesi (response body null)")
                val declaredLength = body.contentLength()
                // A negative length means the server did not declare one.
                require(declaredLength < 0 || declaredLength <= MAX_MANIFEST_BYTES) {
                    "Manifest too large: contentLength=$declaredLength"
                }
                // string() reads the whole body. The declared-length check above only protects
                // when the server sends a length, so the size is checked again here on the decoded
                // text.
                val text = body.string()
                // The limit is 128 * 1024 = 131072 bytes, measured as the UTF-8 encoding of the
                // decoded text.
                val byteLength = text.toByteArray(Charsets.UTF_8).size
                Log.i(UPDATE_TAG, "fetchManifest: bodyBytes=$byteLength")
                require(byteLength <= MAX_MANIFEST_BYTES) { "Manifest too large: $byteLength bytes" }
                require(!text.isBlank()) { "Boş yanıt gövdesi (0 bayt)" }
                // A parse error is logged with the first 500 characters of the body and then
                // rethrown, so the Result still fails.
                val manifest = try {
                    UpdateManifest.parseForCheck(text)
                } catch (e: Throwable) {
                    Log.e(
                        UPDATE_TAG,
                        "fetchManifest: JSON PARSE HATASI ${e.javaClass.name}: ${e.message} | " +
                            "body(ilk 500)=${text.take(500)}",
                        e,
                    )
                    throw e
                }
                Log.i(
                    UPDATE_TAG,
                    "fetchManifest: manifest parsed versionCode=${manifest.versionCode} " +
                        "versionName=${manifest.versionName} changes=${manifest.changes.size}",
                )
                manifest
            }
    }

    /**
     * Only a running download or verification blocks a new start. Starting from ReadyToInstall
     * discards the verified file, because createTarget empties the updates directory.
     */
    fun startDownload(manifest: UpdateManifest) {
        if (_state.value is UpdateUiState.Downloading ||
            _state.value is UpdateUiState.Verifying
        ) {
            return
        }
        scope.launch {
            // If the external files directory is missing or cannot be created, the flow ends in a
            // user-visible Error.
            val apk = runCatching { createTarget(manifest) }.getOrElse {
                _state.value = UpdateUiState.Error(
                    "Güncelleme dosyası oluşturulamadı.",
                    userVisible = true,
                )
                return@launch
            }
            // Recorded before the enqueue, so the failure paths below clear it again through
            // deleteApk.
            downloadedApk = apk

            val request = runCatching {
                // The require sits inside runCatching, so a non-HTTPS apkUrl ends in the same
                // Error as a bad request.
                require(Uri.parse(manifest.apkUrl).scheme.equals("https", true))
                DownloadManager.Request(Uri.parse(manifest.apkUrl)).apply {
                    setTitle("SilaTV PRO ${manifest.versionName}")
                    setDescription("Güncelleme indiriliyor")
                    setMimeType(APK_MIME)
                    setAllowedOverRoaming(false)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    // Writes to Downloads/updates in the app-specific external directory, the same
                    // path that resumePendingDownload rebuilds from the versionCode.
                    setDestinationInExternalFilesDir(
                        appContext,
                        Environment.DIRECTORY_DOWNLOADS,
                        "updates/${apk.name}",
                    )
                }
            }.getOrElse {
                deleteApk(apk)
                _state.value = UpdateUiState.Error(
                    "Güncelleme indirilemedi.",
                    userVisible = true,
                )
                return@launch
            }

            val id = runCatching { downloads.enqueue(request) }.getOrElse {
                deleteApk(apk)
                _state.value = UpdateUiState.Error(
                    "Güncelleme indirilemedi.",
                    userVisible = true,
                )
                return@launch
            }
            // The id is set and the cancel flag reset before monitor starts, because the loop's
            // condition reads both.
            currentDownloadId = id
            downloadCancelled = false
            // Storing the id and manifest JSON lets a later instance resume. monitor then suspends
            // this coroutine until the download ends.
            preferences.pendingDownloadId = id
            preferences.pendingManifestJson = manifest.toJson()
            monitor(id, manifest, apk)
        }
    }

    fun cancelDownload() {
        // The flag is raised first, so a monitor loop waiting on a query or delay stops without
        // reporting an error.
        downloadCancelled = true
        val id = currentDownloadId
        if (id != -1L) {
            // Failures to remove the download are ignored. Resetting the id to -1 also ends the
            // loop's condition.
            runCatching { downloads.remove(id) }
        }
        currentDownloadId = -1L
        preferences.clearPendingDownload()
        downloadedApk?.let(::deleteApk)
        _state.value = UpdateUiState.Idle
    }

    /**
     * Acts only from Error. With a stored manifest newer than 31 it restarts the download
     * directly; otherwise it runs a manual check, which the Error state does not block.
     */
    fun retry() {
        if (_state.value !is UpdateUiState.Error) return
        val latest = latestManifest
        if (latest != null && latest.versionCode > 31L) {
            _state.value = UpdateUiState.Available(latest)
            startDownload(latest)
        } else {
            checkForUpdates(manual = true)
        }
    }

    private fun resumePendingDownload() {
        val id = preferences.pendingDownloadId
        val raw = preferences.pendingManifestJson
        // Nothing is stored, so there is nothing to resume.
        if (id == -1L || raw.isNullOrBlank()) return
        // A stored manifest that no longer parses is discarded together with the id.
        val manifest = runCatching { UpdateManifest.parse(raw) }.getOrNull() ?: run {
            preferences.clearPendingDownload()
            return
        }
        val base = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: run {
                preferences.clearPendingDownload()
                return
            }
        // Rebuilt from the versionCode with the same name createTarget uses, since only the id and
        // manifest are stored.
        val target = File(File(base, "updates"), "SilaTVPRO-${manifest.versionCode}.apk")
        downloadedApk = target
        currentDownloadId = id
        downloadCancelled = false
        scope.launch {
            val row = withContext(Dispatchers.IO) { query(id) }
            // A row that is still active is monitored again, and a finished one is verified. A
            // missing or failed row is verified only if the file exists; otherwise the stored
            // state is dropped.
            when (row?.status) {
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_PAUSED,
                DownloadManager.STATUS_RUNNING,
                -> monitor(id, manifest, target)

                DownloadManager.STATUS_SUCCESSFUL -> resumeVerify(target, manifest)
                else -> if (target.isFile) resumeVerify(target, manifest)
                    else preferences.clearPendingDownload()
            }
        }
    }

    /**
     * Unlike monitor, a failed verification here falls back to Idle with no message, after
     * deleting the file and the stored state.
     */
    private suspend fun resumeVerify(target: File, manifest: UpdateManifest) {
        _state.value = UpdateUiState.Verifying(manifest)
        val error = withContext(Dispatchers.IO) { verifyApk(target, manifest) }
        if (error == null) {
            _state.value = UpdateUiState.ReadyToInstall(manifest)
        } else {
            deleteApk(target)
            preferences.clearPendingDownload()
            _state.value = UpdateUiState.Idle
        }
    }

    /**
     * Polls the DownloadManager row every 750 ms and publishes Downloading snapshots until the
     * download succeeds, fails, stalls or is cancelled, or another download replaces this id.
     */
    private suspend fun monitor(id: Long, manifest: UpdateManifest, target: File) {
        var lastBytes = -1L
        var lastSampleNanos = 0L
        var smoothedSpeed = 0.0
        var lastProgressNanos = System.nanoTime()
        while (!downloadCancelled && id == currentDownloadId) {
            val row = withContext(Dispatchers.IO) { query(id) }
            if (row != null &&
                (
                    row.status == DownloadManager.STATUS_PENDING ||
                        row.status == DownloadManager.STATUS_RUNNING ||
                        row.status == DownloadManager.STATUS_PAUSED
                    )
            ) {
                val downloaded = row.downloaded.coerceAtLeast(0L)
                // When DownloadManager reports no positive total, the size from the manifest is
                // used instead.
                val total = row.total.takeIf { it > 0 } ?: manifest.apkSizeBytes
                val now = System.nanoTime()
                // Paused only because of connectivity; not counted as a stall.
                val waitingForNetwork = row.status == DownloadManager.STATUS_PAUSED &&
                    (
                        row.reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK ||
                            row.reason == DownloadManager.PAUSED_WAITING_TO_RETRY ||
                            row.reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI
                        )
                val running = row.status == DownloadManager.STATUS_RUNNING
                // Speed is sampled only while running, once an earlier sample exists and the byte
                // count has grown. For example, 1,000,000 bytes then 1,750,000 bytes 0.75 s later
                // gives an instant speed of 1,000,000 B/s, which is then passed to
                // UpdateFormat.smooth.
                if (running && lastBytes in 0..<downloaded && now > lastSampleNanos) {
                    val seconds = (now - lastSampleNanos) / 1_000_000_000.0
                    if (seconds > 0) {
                        val instant = (downloaded - lastBytes) / seconds
                        smoothedSpeed = UpdateFormat.smooth(smoothedSpeed, instant)
                    }
                }
                // The stall clock only ages while the download is running and no bytes arrive.
                // Pending, paused and waiting states restart it, so time spent waiting is never
                // counted.
                if (running && !waitingForNetwork) {
                    if (downloaded > lastBytes) lastProgressNanos = now
                } else {
                    lastProgressNanos = now
                }
                lastBytes = downloaded
                lastSampleNanos = now
                // Speed is reported as 0 whenever the download is not actually running, and the
                // ETA is then derived from that speed.
                val speed = if (waitingForNetwork || !running) 0L else smoothedSpeed.toLong()
                val eta = UpdateFormat.computeEtaSeconds(total - downloaded, speed)
                _state.value = UpdateUiState.Downloading(
                    manifest = manifest,
                    downloadedBytes = downloaded,
                    totalBytes = total,
                    speedBytesPerSec = speed,
                    etaSeconds = eta,
                    waitingForNetwork = waitingForNetwork,
                )
                // Give up when a running download has made no progress for too long.
                if (running && !waitingForNetwork &&
                    now - lastProgressNanos > STALL_TIMEOUT_NANOS
                ) {
                    // Checked again before any side effects, in case cancelDownload or a new
                    // download ran while the query was suspended.
                    if (downloadCancelled || id != currentDownloadId) return
                    downloads.remove(id)
                    deleteApk(target)
                    preferences.clearPendingDownload()
                    _state.value = UpdateUiState.Error(
                        "Güncelleme zaman aşımına uğradı. Lütfen yeniden deneyin.",
                        userVisible = true,
                    )
                    return
                }
            } else if (row?.status == DownloadManager.STATUS_SUCCESSFUL) {
                // The stored pending state is kept on success until the installer launches, so a
                // restart can verify the file again.
                _state.value = UpdateUiState.Verifying(manifest)
                val error = withContext(Dispatchers.IO) { verifyApk(target, manifest) }
                if (error == null) {
                    _state.value = UpdateUiState.ReadyToInstall(manifest)
                } else {
                    deleteApk(target)
                    preferences.clearPendingDownload()
                    _state.value = UpdateUiState.Error(error, userVisible = true)
                }
                return
            } else if (row == null || row.status == DownloadManager.STATUS_FAILED) {
                if (downloadCancelled || id != currentDownloadId) return
                deleteApk(target)
                preferences.clearPendingDownload()
                _state.value = UpdateUiState.Error(
                    "Güncelleme indirilemedi.",
                    userVisible = true,
                )
                return
            }
            delay(750)
        }
    }

    /**
     * Returns null when the cursor is null or has no row for the id. A reason that cannot be read
     * becomes 0.
     */
    private fun query(id: Long): DownloadRow? {
        val query = DownloadManager.Query().setFilterById(id)
        downloads.query(query)?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val downloaded = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
            )
            val total = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
            )
            val reason = runCatching {
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            }.getOrDefault(0)
            return DownloadRow(status, downloaded, total, reason)
        }
        return null
    }

    private fun createTarget(manifest: UpdateManifest): File {
        // requireNotNull throws when external storage is unavailable; startDownload catches this
        // and shows an Error.
        val base = requireNotNull(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
        val directory = File(base, "updates")
        require(directory.exists() || directory.mkdirs())
        // Deletes every file already in the updates directory, so at most one downloaded APK is
        // kept.
        directory.listFiles()?.forEach(::deleteApk)
        return File(directory, "SilaTVPRO-${manifest.versionCode}.apk")
    }

    /**
     * Returns null when the file passes, or else the first failing message. Checks run in order:
     * exact size against apkSizeBytes, SHA-256 against the manifest, package name, a version code
     * above 31, and matching signing certificates.
     */
    private fun verifyApk(file: File, manifest: UpdateManifest): String? {
        if (!file.isFile || file.length() != manifest.apkSizeBytes) {
            return "Güncelleme dosyasının boyutu doğrulanamadı."
        }
        val actualHash = runCatching { file.sha256() }.getOrNull()
            ?: return "Güncelleme dosyası doğrulanamadı."
        if (!actualHash.secureHexEquals(manifest.sha256)) {
            return "Güncelleme dosyasının SHA-256 doğrulaması başarısız."
        }

        val archive = archiveInfo(file)
            ?: return "İndirilen APK okunamadı."
        if (archive.packageName != "com.eltedor.silatvpro") {
            return "İndirilen APK farklı bir uygulamaya ait."
        }
        if (PackageInfoCompat.getLongVersionCode(archive) <= 31L) {
            return "İndirilen APK daha yeni değil."
        }

        val installed = installedInfo()
            ?: return "Kurulu uygulamanın imzası okunamadı."
        val installedSigners = certificateDigests(installed)
        val archiveSigners = certificateDigests(archive)
        // Both sets must be non-empty and equal. An unreadable signer on either side fails, and so
        // does any difference in the signer set.
        val signerMatches = installedSigners.isNotEmpty() &&
            archiveSigners.isNotEmpty() &&
            installedSigners == archiveSigners
        if (!signerMatches) {
            return "APK imzası kurulu SilaTV PRO imzasıyla eşleşmiyor."
        }
        return null
    }

    /**
     * Returns null when the package manager cannot parse the archive, which verifyApk reports as
     * an unreadable APK.
     */
    private fun archiveInfo(file: File): PackageInfo? {
        // From Android P, signing certificates are requested; older versions fall back to the
        // deprecated signatures flag. installedInfo chooses its flag the same way.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        return appContext.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
    }

    private fun installedInfo(): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        // Any exception, such as a missing package, becomes null and fails verification.
        return runCatching {
            appContext.packageManager.getPackageInfo("com.eltedor.silatvpro", flags)
        }.getOrNull()
    }

    /**
     * Hashes each signer certificate with SHA-256 into hex. Collecting into a set removes
     * duplicates and makes the comparison ignore order.
     */
    private fun certificateDigests(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners?.toList().orEmpty()
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.toList().orEmpty()
        }
        return signatures.mapTo(linkedSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
        }
    }

    /**
     * Before Android O there is no per-app install permission to check.
     */
    fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            appContext.packageManager.canRequestPackageInstalls()

    /**
     * Opens the unknown-sources settings for this package. NEW_TASK is needed because it starts
     * from the application context, and launch failures are ignored.
     */
    fun openInstallPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            appContext.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:com.eltedor.silatvpro"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    fun installVerifiedApk() {
        // Requires both a tracked file and the ReadyToInstall state; otherwise nothing happens.
        val apk = downloadedApk ?: return
        val ready = _state.value as? UpdateUiState.ReadyToInstall ?: return
        // The file on external storage is verified again right before it is handed to the
        // installer.
        val error = verifyApk(apk, ready.manifest)
        if (error != null) {
            deleteApk(apk)
            _state.value = UpdateUiState.Error(error, userVisible = true)
            return
        }
        val uri = FileProvider.getUriForFile(
            appContext,
            "com.eltedor.silatvpro.fileprovider",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching {
            appContext.startActivity(intent)
        }.onSuccess {
            // The stored pending download is cleared only once the installer screen launched; the
            // state stays ReadyToInstall.
            preferences.clearPendingDownload()
        }.onFailure {
            _state.value = UpdateUiState.Error(
                "Sistem kurulum ekranı açılamadı.",
                userVisible = true,
            )
        }
    }

    /**
     * Delete errors are ignored. The tracked APK is cleared only when it is the same path as the
     * deleted file.
     */
    private fun deleteApk(file: File) {
        runCatching { if (file.exists()) file.delete() }
        if (downloadedApk == file) downloadedApk = null
    }

    /**
     * One snapshot of the DownloadManager cursor columns that monitor and resumePendingDownload
     * act on.
     */
    private data class DownloadRow(
        val status: Int,
        val downloaded: Long,
        val total: Long,
        val reason: Int,
    )

    private companion object {
        const val APK_MIME = "application/vnd.android.package-archive"
        const val MAX_MANIFEST_BYTES = 128 * 1024
        /**
         * 90 seconds expressed in nanoseconds, to compare with System.nanoTime differences.
         */
        const val STALL_TIMEOUT_NANOS = 90_000_000_000L
        const val UPDATE_TAG = "SilaUpdate"
    }
}
