package com.eltedor.silatvpro.provider.filter

/** İsteğin alan adının sayfa alan adına yakınlığı. */
enum class Party {
    /**
     * STRICT_ variants are separate values, not flags combined with FIRST or THIRD.
     */
    ANY,
    FIRST,
    THIRD,
    STRICT_FIRST,
    STRICT_THIRD,
}
