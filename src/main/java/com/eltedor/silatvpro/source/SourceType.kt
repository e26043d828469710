package com.eltedor.silatvpro.source

/**
 * fromKey matches keys exactly and case-sensitively, so changing one sends the old value to
 * DEFAULT.
 */
enum class SourceType(val key: String) {
    M3U_URL("m3u_url"),
    JSON("json"),
    XTREAM("xtream"),
    STB_MAG("stb_mag"),
    LOCAL_FILE("local_file");

    companion object {
        val DEFAULT: SourceType = M3U_URL

        // Unknown or missing keys fall back to DEFAULT.
        fun fromKey(key: String?): SourceType =
            entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
