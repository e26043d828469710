package com.eltedor.silatvpro.provider

import java.io.UnsupportedEncodingException

/**
 * The uniform shape every source factory implements.
 *
 * Expected failures come back as a [ProviderResult.Failure] with a
 * [ProviderResult.Reason] rather than being thrown.
 *
 * [id], [displayName], [search] and [resolve] are the members a provider must supply;
 * [details] has a safe "Unsupported" default.
 */
interface SourceProvider {
    /** Stable machine id used in source refs. */
    val id: String

    /** Human label shown for the source. */
    val displayName: String

    /**
     * Which optional methods this provider actually implements. The default has
     * everything off.
     */
    val capabilities: ProviderCapabilities get() = ProviderCapabilities()

    @Throws(UnsupportedEncodingException::class)
    fun search(query: SourceQuery): ProviderResult<SearchPage>

    /**
     * As with search, an encoding error is thrown rather than returned.
     */
    @Throws(UnsupportedEncodingException::class)
    fun resolve(itemId: String): ProviderResult<ResolvedStream>

    /**
     * Structured detail for one [item]. Default: unsupported.
     */
    fun details(item: SourceItem): ProviderResult<SourceDetails> =
        ProviderResult.Failure(
            ProviderResult.Reason.UNSUPPORTED,
            "Bu kaynak ayrıntı/bölüm listesi sunmuyor."
        )
}
