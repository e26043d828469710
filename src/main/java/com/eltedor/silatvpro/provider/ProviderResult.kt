package com.eltedor.silatvpro.provider

/** Outcome of a URL validation, probe, or stream resolution. Failures carry a Reason instead of throwing. */
sealed class ProviderResult<out T> {
    data class Ok<T>(val value: T) : ProviderResult<T>()
    /**
     * Typed as Nothing so that one Failure value fits any ProviderResult<T> through the out
     * variance.
     */
    data class Failure(val reason: Reason, val message: String) : ProviderResult<Nothing>()

    enum class Reason {
        INVALID_INPUT,
        NETWORK,
        TLS,
        HTTP_ERROR,
        PARSE,
        NOT_FOUND,
        NOT_PERMITTED,
        NO_PLAYABLE_FILE,
        UNSUPPORTED
    }
}
