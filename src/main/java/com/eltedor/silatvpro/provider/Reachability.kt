package com.eltedor.silatvpro.provider

/**
 * Reachability snapshot for a provider, as produced by ReachabilityProbe.check().
 */
data class Reachability(
    val state: State,
    /** Short diagnostic text shown alongside the state. */
    val detail: String? = null,
    val checkedAtMs: Long? = null
) {
    enum class State(val tr: String, val en: String) {
        /** No snapshot yet. */
        UNCHECKED("Erişim ölçülmedi", "Reachability not measured"),

        /** The host answered — not a claim that playback/license works. */
        REACHABLE("Erişilebilir (ana sayfa yanıt verdi; oynatma/lisans doğrulanmadı)", "Reachable (home page responded; playback/license not verified)"),

        /** Connected but the response was neither a success nor a 404/410. */
        RESTRICTED("Yanıt veriyor ama erişim kısıtlı/hatalı", "Responds but access is restricted/erroring"),

        /**
         * Set by the probe on TLS or other I/O failure, and on HTTP 404 or 410.
         */
        UNREACHABLE("Erişilemiyor", "Unreachable")
    }

    companion object {
        /**
         * Shared default with no detail and no timestamp, meaning nothing has been measured yet.
         */
        val UNCHECKED = Reachability(State.UNCHECKED)
    }
}
