/*
 * Defines a fixed catalog of seven remote filter-list sources. Each source is built from a shared
 * base URL plus a path and carries an expected SHA-256 digest, byte size, version label, license
 * and minimum rule count. Four sources are enabled by default and three are opt-in. LISTS fixes
 * their order, and ALLOWED_URLS and byId are both derived from it, so the list is the single point
 * of membership. The size constants set byte limits for downloading and compiling the lists.
 */
package com.eltedor.silatvpro.provider.filter

/**
 * Sabit filtre-listesi kataloğu. Her kaynak commit'e pinli bir URL, beklenen SHA-256,
 * boyut ve asgari kural sayısıyla tanımlanır.
 */
object FilterListCatalog {

    /**
     * Version label shared by every source built on UASSETS, while ADGUARD_TURKISH has its own
     * label. If UASSETS changes, this label and the sha256Hex and sizeBytes of every affected
     * source go stale unless all of them are updated together.
     */
    private const val UASSETS_VER =
        "uAssets commit fad09c8c · 4 Kasım 2026"
    /**
     * License text shared by EASYLIST and EASYPRIVACY; every other source writes its license
     * inline.
     */
    private const val EASYLIST_LICENSE =
        "GPL-3.0+ veya CC BY-SA 3.0+ (çift lisans)"
    /**
     * Base URL for six of the seven sources. It is pinned to a full commit hash rather than a
     * branch, so the file behind each URL cannot change, and the stored sha256Hex and sizeBytes
     * stay valid for it.
     */
    private const val UASSETS =
        "https://raw.githubusercontent.com/uBlockOrigin/uAssets/fad09c8ca15e7e2897cac4e7e24db1f1a281f638"
    /**
     * Base URL used only by ADGUARD_TURKISH, pinned to a full commit hash in the same way as
     * UASSETS.
     */
    private const val ADGUARD =
        "https://raw.githubusercontent.com/AdguardTeam/FiltersRegistry/2a129bdf703f6255653b7214be3b28d5c1620852"

    /** EasyList — temel reklam engeli. */
    val EASYLIST = FilterListSource(
        id = "easylist",
        name = "EasyList",
        url = "$UASSETS/thirdparties/easylist/easylist.txt",
        sha256Hex = "046fb92aea071bcf8967ad794ba1fc63f6f96be551b1aafd54b096715263f171",
        sizeBytes = 2054372,
        version = UASSETS_VER,
        license = EASYLIST_LICENSE,
        homepage = "https://easylist.to/",
        attribution = "EasyList yazarları (easylist.to); uBlock Origin uAssets deposundaki kopyası",
        defaultEnabled = true,
        minRules = 10000,
    )

    /** "uBlock filters – Ads" — uBO'nun reklam listesi. */
    val UBLOCK_ADS = FilterListSource(
        id = "ublock-filters",
        name = "uBlock filters – Ads",
        url = "$UASSETS/filters/filters.txt",
        sha256Hex = "90ee390727b53a94122a881b6ffc86a528ac6f735741761c5656d1656097f8d1",
        sizeBytes = 471016,
        version = UASSETS_VER,
        license = "GPL-3.0",
        homepage = "https://github.com/uBlockOrigin/uAssets",
        attribution = "uBlock Origin uAssets",
        defaultEnabled = true,
        minRules = 500,
    )

    /** "uBlock filters – Unbreak" — yanlış-pozitiflere karşı istisna listesi. */
    val UBLOCK_UNBREAK = FilterListSource(
        id = "ublock-unbreak",
        name = "uBlock filters – Unbreak",
        url = "$UASSETS/filters/unbreak.txt",
        sha256Hex = "47e51339af066019b24c0c6018240ee6796cfcb9978cd64a20e586e9f455f9c0",
        sizeBytes = 281805,
        version = UASSETS_VER,
        license = "GPL-3.0",
        homepage = "https://github.com/uBlockOrigin/uAssets",
        attribution = "uBlock Origin uAssets",
        defaultEnabled = true,
        minRules = 200,
    )

    /**
     * AdGuard Türkçe — TR reklam ağlarına hedefli. AdguardFilters'ın uBO biçimli
     * derlemesi (FiltersRegistry `platforms/extension/ublock/filters/13.txt`).
     */
    val ADGUARD_TURKISH = FilterListSource(
        id = "adguard-turkish",
        name = "AdGuard Türkçe filtresi",
        url = "$ADGUARD/platforms/extension/ublock/filters/13.txt",
        sha256Hex = "bf2530cb8c62918947f56863794f21ca9dc0baf7aa53189e190c4e9b03803413",
        sizeBytes = 512136,
        version = "FiltersRegistry commit 2a129bdf · sürüm 2.0.69.47 · 4 Kasım 2026",
        license = "GPL-3.0",
        homepage = "https://github.com/AdguardTeam/AdguardFilters",
        attribution = "AdGuard (AdguardFilters); FiltersRegistry uBO biçimli derlemesi",
        defaultEnabled = true,
        minRules = 500,
    )

    /** EasyPrivacy — varsayılan KAPALI; takip engeli. */
    val EASYPRIVACY = FilterListSource(
        id = "easyprivacy",
        name = "EasyPrivacy",
        url = "$UASSETS/thirdparties/easylist/easyprivacy.txt",
        sha256Hex = "107249de6003f61ae870bf4949c08fc4c8c82a4aa60df77d5730793f6b5c29be",
        sizeBytes = 1501513,
        version = UASSETS_VER,
        license = EASYLIST_LICENSE,
        homepage = "https://easylist.to/",
        attribution = "EasyList yazarları (easylist.to); uBlock Origin uAssets deposundaki kopyası",
        defaultEnabled = false,
        minRules = 10000,
    )

    /** "uBlock filters – Privacy" — varsayılan KAPALI. */
    val UBLOCK_PRIVACY = FilterListSource(
        id = "ublock-privacy",
        name = "uBlock filters – Privacy",
        url = "$UASSETS/filters/privacy.txt",
        sha256Hex = "45aecb4494e5ef37c5c8a433a368d140904063c5b5aa5a94a79ee5347b4023fe",
        sizeBytes = 184832,
        version = UASSETS_VER,
        license = "GPL-3.0",
        homepage = "https://github.com/uBlockOrigin/uAssets",
        attribution = "uBlock Origin uAssets",
        defaultEnabled = false,
        minRules = 200,
    )

    /**
     * "uBlock filters – Badware risks" — varsayılan KAPALI (opt-in). Bilinen kötü-amaçlı
     * alanlara karşı koruma.
     */
    val UBLOCK_BADWARE = FilterListSource(
        id = "ublock-badware",
        name = "uBlock filters – Badware risks",
        url = "$UASSETS/filters/badware.txt",
        sha256Hex = "e9f87f341407758653a98ed5b9545a6e2dd02fc777295a54cf97353dc1e92d13",
        sizeBytes = 272609,
        version = UASSETS_VER,
        license = "GPL-3.0",
        homepage = "https://github.com/uBlockOrigin/uAssets",
        attribution = "uBlock Origin uAssets",
        defaultEnabled = false,
        minRules = 500,
    )

    /**
     * ALLOWED_URLS and byId are both computed from this list. A source declared above but left out
     * here is therefore neither allowlisted nor findable by id.
     */
    val LISTS: List<FilterListSource> =
        listOf(
            EASYLIST,
            UBLOCK_ADS,
            UBLOCK_UNBREAK,
            ADGUARD_TURKISH,
            EASYPRIVACY,
            UBLOCK_PRIVACY,
            UBLOCK_BADWARE,
        )

    /** Katalogdaki tüm liste URL'leri (allowlist). */
    val ALLOWED_URLS: Set<String> = LISTS.map { it.url }.toSet()

    /**
     * Scans LISTS in order and returns the first source whose id matches exactly, with case
     * counting. An unknown id gives null, and if two sources share an id the earlier one in LISTS
     * wins.
     */
    fun byId(id: String): FilterListSource? = LISTS.firstOrNull { it.id == id }

    /** İndirme/derleme boyut sınırları (bayt). */
    const val MAX_BYTES_PER_LIST = 8_000_000
    /**
     * Cap on the combined size of all lists. The seven catalog sizes sum to 5,278,283 bytes, well
     * under this cap, and the largest single list, EASYLIST at 2,054,372 bytes, is well under
     * MAX_BYTES_PER_LIST.
     */
    const val MAX_TOTAL_BYTES = 20_000_000
    const val SNIFF_BYTES = 2048
}
