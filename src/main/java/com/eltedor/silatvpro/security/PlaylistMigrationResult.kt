/*
 * Outcome of migratePlaylistSecret: the value to use, a legacy-removal flag and a
 * decryption-failure flag.
 */
package com.eltedor.silatvpro.security

internal data class PlaylistMigrationResult(
    val value: String,
    val removeLegacy: Boolean,
    val secureReadFailed: Boolean,
)
