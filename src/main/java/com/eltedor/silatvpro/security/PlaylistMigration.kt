package com.eltedor.silatvpro.security

internal fun migratePlaylistSecret(
    secureValue: String?,
    secureRecordExists: Boolean,
    legacyValue: String?,
    fallback: String,
    writeAndVerify: (String) -> Boolean,
): PlaylistMigrationResult {
    // A readable secure value wins, and any cleartext copy may then be removed.
    secureValue?.let { return PlaylistMigrationResult(it, removeLegacy = true, secureReadFailed = false) }
    // A present encrypted record means a value once existed but can no longer be decrypted.
    // In that case the cleartext copy is kept and nothing is written back.
    if (secureRecordExists) {
        return PlaylistMigrationResult(
            value = legacyValue ?: fallback,
            removeLegacy = false,
            secureReadFailed = true,
        )
    }
    val value = legacyValue ?: fallback
    // Legacy is dropped only if it existed and the secure copy verified. A written fallback
    // removes nothing.
    val removeLegacy = writeAndVerify(value) && legacyValue != null
    return PlaylistMigrationResult(value, removeLegacy, secureReadFailed = false)
}
