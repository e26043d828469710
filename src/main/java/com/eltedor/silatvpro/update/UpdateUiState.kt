package com.eltedor.silatvpro.update

/**
 * UI state machine for update flow.
 *
 * STATE MACHINE:
 *   Idle → Checking → [UpToDate | Available]
 *   Available → Downloading(progress) → Verifying → ReadyToInstall
 *   Any state → Error(message)
 */
sealed interface UpdateUiState {

    /** No update check has been started yet or last state was cleared. */
    data object Idle : UpdateUiState

    /** Currently checking the update manifest. */
    data class Checking(val manual: Boolean) : UpdateUiState

    /** Current version matches latest version; no update needed. */
    data object UpToDate : UpdateUiState

    /** A newer version is available; show details to the user. */
    data class Available(val manifest: UpdateManifest) : UpdateUiState

    /**
     * APK download is in progress.
     * @param downloadedBytes bytes downloaded so far
     * @param totalBytes total APK size
     * @param speedBytesPerSec current download speed
     * @param etaSeconds estimated seconds remaining (-1 by default)
     * @param waitingForNetwork true if download paused, waiting for connectivity
     */
    data class Downloading(
        val manifest: UpdateManifest,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val speedBytesPerSec: Long = 0L,
        val etaSeconds: Long = -1L,
        val waitingForNetwork: Boolean = false,
    ) : UpdateUiState

    /** APK downloaded; verifying it. */
    data class Verifying(val manifest: UpdateManifest) : UpdateUiState

    /** APK ready for installation. */
    data class ReadyToInstall(val manifest: UpdateManifest) : UpdateUiState

    /**
     * An error occurred.
     * @param message human-readable error description
     * @param userVisible whether the error is shown to the user
     */
    data class Error(
        val message: String,
        val userVisible: Boolean,
    ) : UpdateUiState
}
