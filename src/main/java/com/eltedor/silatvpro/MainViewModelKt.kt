package com.eltedor.silatvpro

const val DEFAULT_M3U_URL = "https://lists.example/silatvpro/main/SilaTVPRO_Master_M3U_FINAL_CLEAN.m3u"

private const val PREFS_NAME = "sila_tv_prefs"
/**
 * These keys are stored on devices; renaming one orphans values already saved under the old key.
 */
private const val KEY_M3U_URL = "m3u_url"
private const val KEY_EPG_URL = "epg_url"
private const val KEY_EPG_ENABLED = "epg_enabled"
private const val KEY_LANG = "app_lang"
private const val KEY_LAST_UPDATE = "last_update"
private const val KEY_LOCAL_FILE_NAME = "local_file_name"
private const val KEY_LOCAL_FILE_URI = "local_file_uri"
private const val KEY_PLAYER_MODE = "player_mode"
private const val KEY_SOURCE_TYPE = "source_type"

// Status-check URLs.
// Generic anonymous endpoint for internet sanity.
private const val STATUS_INTERNET_URL = "https://clients3.google.com/generate_204"
// Worker base URL.
private const val STATUS_WORKER_BASE = "https://silatvpro.workers.example"

/**
 * STB and Xtream secrets each get their own prefs file and key alias, so neither shares a key with
 * the other.
 */
private const val STB_SECURE_PREFS = "sila_tv_stb_secret"
private const val STB_KEY_ALIAS = "silatv_stb_aes_v1"
private const val XTREAM_SECURE_PREFS = "sila_tv_xtream_secret"
private const val XTREAM_KEY_ALIAS = "silatv_xtream_aes_v1"

// Eski resmi M3U adresleri.
private val LEGACY_OFFICIAL_M3U_URLS = setOf(
    "https://lists.example/silatvpro-legacy/main/m3uAceStream.m3u",
    "https://lists.example/silatvpro-legacy/branch/m3uAceStream.m3u",
    "https://lists.example/silatvpro/main/SilaTVPRO_Master_M3U_AceHybrid_Expanded.m3u"
)
