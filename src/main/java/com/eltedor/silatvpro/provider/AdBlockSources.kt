/*
 * Describes the downloadable block lists, each pinned to a fixed commit URL, along with size and
 * entry-count limits. It also routes a downloaded list's text to the parser for its format. LISTS
 * is the single registry from which ALLOWED_URLS and byId derive, so a new PinnedList must be
 * added there to be found by id or URL. sha256Hex yields the lowercase hex digest used for
 * comparison against a pinned hash.
 */
package com.eltedor.silatvpro.provider

import java.security.MessageDigest

object AdBlockSources {

    const val STEVENBLACK_ID = "stevenblack"

    const val STEVENBLACK_NAME = "StevenBlack/hosts (MIT lisansl\u0131)"

    const val STEVENBLACK_URL =
        "https://raw.githubusercontent.com/StevenBlack/hosts/db80be797ba5c17ba3bfa5094ed94508b41e716f/hosts"

    const val HAGEZI_POPUP_ID = "hagezi_popupads"

    /**
     * These are decimal megabytes: 8,000,000 bytes, not 8 MiB.
     */
    const val MAX_BYTES = 8 * 1000 * 1000

    const val MIN_ENTRIES = 1000

    val PINNED = PinnedList(
        name = STEVENBLACK_NAME,
        url = STEVENBLACK_URL,
        sha256Hex = "",
        sizeBytes = 2_189_155,
        version = "commit db80be79 \u00b7 dosya tarihi 18 Ekim 2026 \u00b7 71.492 alan ad\u0131",
        id = STEVENBLACK_ID,
        format = ListFormat.HOSTS,
        license = "MIT",
        homepage = "https://github.com/StevenBlack/hosts"
    )

    val HAGEZI_POPUP = PinnedList(
        name = "HaGeZi Pop-Up Ads (GPL-3.0 lisansl\u0131)",
        url = "https://raw.githubusercontent.com/hagezi/dns-blocklists/39c4cbeb03d39bc36fff42a998ebb014f6f22bb8/wildcard/popupads-onlydomains.txt",
        sha256Hex = "",
        sizeBytes = 1_400_825,
        version = "commit 39c4cbeb \u00b7 s\u00fcr\u00fcm 2026.1102.0910.08 (2 Kas\u0131m 2026) \u00b7 77.621 alan ad\u0131",
        id = HAGEZI_POPUP_ID,
        format = ListFormat.DOMAINS,
        license = "GPL-3.0",
        homepage = "https://github.com/hagezi/dns-blocklists"
    )

    val LISTS: List<PinnedList> = listOf(PINNED, HAGEZI_POPUP)

    val ALLOWED_URLS: Set<String> = LISTS.map { it.url }.toSet()

    val STEVENBLACK: PinnedList get() = PINNED

    fun byId(id: String): PinnedList? = LISTS.firstOrNull { it.id == id }

    /**
     * Both branches return HostsListParser.Result. The when has no else, so adding a ListFormat
     * value forces a new branch here.
     */
    fun parse(pinned: PinnedList, text: String): HostsListParser.Result = when (pinned.format) {
        ListFormat.HOSTS -> HostsListParser.parse(text)
        ListFormat.DOMAINS -> DomainListParser.parse(text)
    }

    /**
     * Each digest byte becomes two lowercase hex digits, negative bytes included, so the 32-byte
     * digest always gives 64 characters.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
