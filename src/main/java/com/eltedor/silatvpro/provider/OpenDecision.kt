package com.eltedor.silatvpro.provider

/** What the single open path decided to do for a media result. */
sealed class OpenDecision {
    /** Open inside the app's own web view. */
    data class InApp(val title: String, val url: String) : OpenDecision()
    /** Open in the system's external browser. */
    data class External(val url: String) : OpenDecision()
    /** Refuse to open; nothing is launched. */
    data class Blocked(val reason: Reason, val message: String) : OpenDecision()

    /**
     * This is the machine-readable cause of a Blocked decision, kept beside its display message so
     * callers can branch without parsing text.
     */
    enum class Reason {
        /** No source could supply a result for this title. */
        NOT_FOUND,
        /** The contributing source is disabled. */
        DISABLED,
        /** The source URL is not safe to open. */
        UNSAFE_URL,
    }
}
