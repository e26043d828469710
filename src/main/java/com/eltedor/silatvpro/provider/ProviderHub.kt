package com.eltedor.silatvpro.provider

/**
 * Composes the provider-of-providers layer: [SourceRegistry] says WHICH provider
 * the user has enabled; this class is the single seam everything else calls.
 */
class ProviderHub(
    private val providers: Map<String, SourceProvider>,
    private val sources: SourceRegistry,
    private val fetcher: HttpFetcher
) {

    /** Whether playback may touch this provider at all, decided by the registry's flag. */
    sealed class Gate {
        data class Open(val source: ManagedSource) : Gate()
        data class Closed(val reason: String) : Gate()
    }

    /** The provider implementation for [providerId], or null if this build doesn't ship it. */
    fun provider(providerId: String): SourceProvider? = providers[providerId]

    /** The registry entry backing [providerId], or null if the registry has none. */
    fun sourceFor(providerId: String): ManagedSource? =
        sources.list().firstOrNull { it.providerId == providerId }

    /** Provider-backed entries in the registry, enabled or not. */
    fun providerSources(): List<ManagedSource> =
        sources.list().filter { it.kind == ManagedSource.Kind.PROVIDER && it.providerId != null }

    /**
     * Enabled-by-the-user only. Two independent checks must both pass: the provider
     * implementation must exist in this build, AND the registry entry must exist and
     * be enabled. Failing either closes the gate with a message for the user.
     */
    fun gate(providerId: String): Gate {
        // Order matters: a provider missing from this build is reported before the registry is
        // consulted, so a deleted registry entry for an unshipped provider shows the "not in app"
        // message.
        providers[providerId]
            ?: return Gate.Closed("Bu kaynak sağlayıcısı uygulamada yok ($providerId).")
        val source = sourceFor(providerId)
            ?: return Gate.Closed("Kaynak kayıt defterinde bulunamadı (silinmiş olabilir).")
        if (!source.enabled) {
            return Gate.Closed("Bu kaynak devre dışı. Açmak için Kaynakları yönet bölümünden etkinleştirin.")
        }
        return Gate.Open(source)
    }

    /**
     * Every currently usable provider — enabled by the user AND implemented in this
     * build — deduplicated by provider id.
     */
    fun enabledProviders(): List<SourceProvider> =
        sources.list()
            .filter { it.enabled }
            .mapNotNull { source -> source.providerId?.let { providers[it] } }
            .distinctBy { it.id }

    /** Gate + resolve + probe. See [ProviderPlayback.Outcome]. */
    fun prepare(item: SourceItem): ProviderPlayback.Outcome {
        val opened = when (val g = gate(item.providerId)) {
            is Gate.Closed -> return ProviderPlayback.Outcome.Unavailable(g.reason)
            is Gate.Open -> g
        }
        // gate() returns Open only after providers[providerId] was non-null, so getValue cannot
        // throw NoSuchElementException here.
        val provider = providers.getValue(item.providerId)
        // Checked after the gate, so a closed or missing provider's message wins over the series
        // message.
        if (item.kind == ItemKind.SERIES) {
            return ProviderPlayback.Outcome.Unavailable("Bu kayıt bir dizi; önce bir bölüm seçin.")
        }
        return try {
            ProviderPlayback.prepare(provider, fetcher, item)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            ProviderPlayback.Outcome.Unavailable("[${item.providerId}] Akış doğrulaması kesildi.")
        } catch (e: Exception) {
            ProviderPlayback.Outcome.Unavailable(unexpectedMessage(item.providerId, e))
        }
    }

    /** Runs [block], turning an interrupt or an unexpected exception into an Unavailable outcome. */
    private fun guarded(providerId: String, block: () -> ProviderPlayback.Outcome): ProviderPlayback.Outcome =
        try {
            block()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            ProviderPlayback.Outcome.Unavailable("[$providerId] Akış doğrulaması kesildi.")
        } catch (e: Exception) {
            ProviderPlayback.Outcome.Unavailable(unexpectedMessage(providerId, e))
        }

    companion object {
        /** One place turning an unexpected exception into user-facing text. */
        fun unexpectedMessage(providerId: String, e: Throwable): String {
            // Blank or null messages add no suffix, and long ones are cut to 120 characters. For
            // example, an IOException with message "timeout" yields "...beklenmeyen hata:
            // IOException: timeout. Player açılmadı...".
            val detail = e.message?.takeIf { it.isNotBlank() }?.let { ": ${it.take(120)}" }.orEmpty()
            return "[$providerId] Akış hazırlanırken beklenmeyen hata: ${e.javaClass.simpleName}$detail. Player açılmadı; tekrar deneyin."
        }
    }

    /**
     * Unlike prepare, there is no SERIES check here, because only an id is known.
     */
    fun prepareById(providerId: String, itemId: String, title: String): ProviderPlayback.Outcome {
        val opened = when (val g = gate(providerId)) {
            is Gate.Closed -> return ProviderPlayback.Outcome.Unavailable(g.reason)
            is Gate.Open -> g
        }
        val provider = providers.getValue(providerId)
        // Same interrupt and exception handling as prepare, through guarded.
        return guarded(providerId) { ProviderPlayback.prepareById(provider, fetcher, itemId, title) }
    }

    /**
     * A closed gate is reported as NOT_PERMITTED with the gate's user-facing reason.
     */
    fun details(item: SourceItem): ProviderResult<SourceDetails> {
        val opened = when (val g = gate(item.providerId)) {
            is Gate.Closed -> return ProviderResult.Failure(ProviderResult.Reason.NOT_PERMITTED, g.reason)
            is Gate.Open -> g
        }
        return providers.getValue(item.providerId).details(item)
    }
}
