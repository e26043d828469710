package com.eltedor.silatvpro.provider

/**
 * How discovered sources are opened.
 *
 *  - [IN_APP]   — open inside SilaTV PRO's own web view.
 *  - [EXTERNAL] — open in the system's external browser.
 */
enum class OpenMode(val tr: String, val en: String) {
    /**
     * tr and en are display labels only. parse matches the enum name, never these labels.
     */
    IN_APP("SilaTV PRO içinde aç", "Open inside SilaTV PRO"),
    EXTERNAL("Harici tarayıcıda aç", "Open in external browser");

    companion object {
        /** Defaults to [IN_APP]; only the explicit external value selects the system browser. */
        fun parse(raw: String?): OpenMode = if (raw == EXTERNAL.name) EXTERNAL else IN_APP
    }
}
