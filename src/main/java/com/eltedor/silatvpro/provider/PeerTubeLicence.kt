package com.eltedor.silatvpro.provider

// Maps a PeerTube numeric licence id to its Creative Commons URL; unknown or
// missing ids return null.
object PeerTubeLicence {
    /**
     * Only ids 1 to 8 are mapped. A null id, 0, a negative number or anything above 8 gives null,
     * which means no known licence.
     */
    fun toUrl(id: Int?): String? = when (id) {
        1 -> "https://creativecommons.org/licenses/by/4.0/"
        2 -> "https://creativecommons.org/licenses/by-sa/4.0/"
        3 -> "https://creativecommons.org/licenses/by-nd/4.0/"
        4 -> "https://creativecommons.org/licenses/by-nc/4.0/"
        5 -> "https://creativecommons.org/licenses/by-nc-sa/4.0/"
        6 -> "https://creativecommons.org/licenses/by-nc-nd/4.0/"
        7 -> "https://creativecommons.org/publicdomain/zero/1.0/"
        8 -> "https://creativecommons.org/publicdomain/mark/1.0/"
        else -> null
    }
}
