package com.eltedor.silatvpro.provider

/** How far a catalog entry has been checked (tr / en labels). */
enum class VerificationStatus(val tr: String, val en: String) {
    NOT_VERIFIED("Doğrulanmadı", "Not verified"),
    INTEGRATED_UNTESTED_LIVE("Uygulamaya bağlı; canlı sunucuyla denenmedi", "Integrated; not tested against the live server"),
    DEVICE_VERIFIED("Cihazda doğrulandı", "Verified on a device"),
    BUILT_IN("Uygulamaya yerleşik", "Built in"),
}
