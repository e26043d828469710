/*
 * Reachability states for an entry, each carrying a Turkish and an English label.
 */
package com.eltedor.silatvpro.provider

enum class Availability(val tr: String, val en: String) {
    /** Erişim ölçümü yapılmadı. */
    UNCHECKED("Erişim ölçülmedi", "Reachability not measured"),
    /** Erişilebilir. */
    ACTIVE("Etkin", "Active"),
    /** Erişilemedi. */
    UNREACHABLE("Erişilemez", "Unreachable");
}
