package com.eltedor.silatvpro.provider

/**
 * Pure scope logic: which registry entries exist for scoped search, which scopes search in-app
 * (providers/licensed) vs open in the browser (web/m3u), scope labels, and the multi-source
 * partial-result + status-line view model.
 */
object SourceScopes {

    class Result(
        val outcomes: List<MultiSourceSearch.Outcome>,
        val message: String?,
        val lines: List<StatusLine> = emptyList(),
    )

    /** One concrete line of WHY a source contributed results or not — no generic wording. */
    data class StatusLine(val text: String, val isError: Boolean)

    /** Provider entries of the registry as scoped options, framed by All/Licensed and Web/M3U. */
    fun options(registry: SourceRegistry): List<SourceScope> {
        /**
         * Registry entries of other kinds, or without a providerId, are dropped. This makes the
         * `!!` below unable to throw.
         */
        val providerScopes = registry.list()
            .filter { it.kind == ManagedSource.Kind.PROVIDER && it.providerId != null }
            .map { SourceScope.Provider(it.id, it.providerId!!, it.name, it.enabled) }
        /**
         * This order is the tap order that next() walks through.
         */
        return listOf(SourceScope.All, SourceScope.Licensed) + providerScopes +
            listOf(SourceScope.Web, SourceScope.M3u)
    }

    /** Tap cycles All -> Licensed -> each provider -> Web -> M3U -> All, so every type is reachable
     * regardless of how many providers are enabled. An unknown current scope (e.g. a source that was
     * just disabled) restarts the cycle instead of stranding the button. */
    fun next(options: List<SourceScope>, current: SourceScope): SourceScope {
        val index = options.indexOfFirst { it.sameScope(current) }
        // The modulo wraps the last option (M3U) back to All: with two providers there are six
        // options, so index 5 gives 6 % 6 = 0. When the options are empty, indexOfFirst returns
        // -1, so the modulo never runs with a zero size.
        return if (index < 0) SourceScope.All else options[(index + 1) % options.size]
    }

    /** Heals a search scope that is no longer a selectable option — e.g. a provider source that was
     * disabled or deleted while a picker still held it. Without this the in-memory scope keeps a
     * stale Provider carrying its own `enabled`/name. A known option is returned as the current
     * option instance; an unknown one falls back to All. */
    fun refresh(options: List<SourceScope>, current: SourceScope): SourceScope {
        val index = options.indexOfFirst { it.sameScope(current) }
        // The option instance is returned so its name and enabled flag come from the current
        // registry list.
        return if (index >= 0) options[index] else SourceScope.All
    }

    /**
     * Providers match on sourceId alone, so a renamed or toggled provider still counts as the same
     * scope. Every other scope uses plain equality.
     */
    private fun SourceScope.sameScope(other: SourceScope): Boolean =
        if (this is SourceScope.Provider && other is SourceScope.Provider) sourceId == other.sourceId
        else this == other

    fun label(scope: SourceScope, turkish: Boolean): String = when (scope) {
        SourceScope.All -> if (turkish) "Tümü" else "All"
        SourceScope.Licensed -> if (turkish) "İzinli katalog" else "Licensed catalog"
        SourceScope.Web -> if (turkish) "Web siteleri" else "Web sites"
        SourceScope.M3u -> if (turkish) "M3U listeleri" else "M3U playlists"
        is SourceScope.Provider -> {
            // Only Provider scopes carry an enabled flag, so only they get a disabled suffix.
            val sourceState = if (scope.enabled) "" else if (turkish) " (devre dışı)" else " (disabled)"
            "${scope.name}$sourceState"
        }
    }

    /** Whether a given source type falls inside the scope's search. */
    fun includesType(scope: SourceScope, type: SourceType): Boolean = when (scope) {
        SourceScope.All -> true
        // Licensed covers three result types, while a Provider scope covers only LICENSED_SEARCH.
        SourceScope.Licensed -> type == SourceType.LICENSED_SEARCH ||
            type == SourceType.METADATA_SEARCH || type == SourceType.DIRECT_STREAM
        SourceScope.Web -> type == SourceType.WEB_PAGE
        SourceScope.M3u -> type == SourceType.M3U_PLAYLIST
        // A provider scope covers licensed catalog results only.
        is SourceScope.Provider -> type == SourceType.LICENSED_SEARCH
    }

    /** Entry-level scope matcher (use this for filtering actual results). For Provider scopes it
     * checks the originating provider id, so results never leak across providers. */
    fun includesEntry(scope: SourceScope, entry: CatalogEntry): Boolean = when (scope) {
        is SourceScope.Provider -> entry.providerId == scope.providerId
        else -> includesType(scope, entry.type)
    }

    /** Does this scope search in-app (providers/licensed), or does it only open a system browser
     * (web sites, M3U entries)? */
    fun searchesInApp(scope: SourceScope): Boolean = when (scope) {
        // This when has no else, so a new scope type must be classified here before it compiles.
        SourceScope.All, SourceScope.Licensed, is SourceScope.Provider -> true
        SourceScope.Web, SourceScope.M3u -> false
    }

    /** Runs the (timeout-isolated) provider search over every enabled provider in scope. One
     * provider failing or timing out yields a per-provider status but never prevents other
     * providers' results.
     *
     * The `message` is only set when a precondition prevented a search: a scope without in-app
     * search (Web/M3U), a missing or disabled selected source, or no enabled provider. A non-null
     * `message` means "this didn't search" and callers must NOT read it as all-sources-failed. */
    fun search(
        scope: SourceScope,
        hub: ProviderHub,
        text: String,
        turkish: Boolean = true,
        timeoutMs: Long = 20_000L
    ): Result {
        // Web/M3U scopes open an external browser and never search in-app.
        if (!searchesInApp(scope)) {
            // No status lines here: these scopes never search in-app.
            return Result(emptyList(), if (turkish) NO_SEARCH_TR else NO_SEARCH_EN)
        }
        val providers = if (scope is SourceScope.Provider) {
            // Resolve the selected source through its provider ID: names/display state can change.
            val selectedSource = hub.sourceFor(scope.providerId)
            val selectedProvider = hub.provider(scope.providerId)
            when {
                // A missing source or provider returns a message with no status lines, because
                // there is nothing to report per source.
                selectedProvider == null || selectedSource == null ->
                    return Result(
                        emptyList(),
                        if (turkish) "Kaynak bulunamadı (silinmiş olabilir)."
                        else "Source not found (it may have been deleted)."
                    )
                !selectedSource.enabled ->
                    return Result(
                        emptyList(),
                        if (turkish) "Bu kaynak devre dışı. Açmak için Kaynakları yönet bölümünden etkinleştirin."
                        else "This source is disabled. Enable it in Manage Sources to open it."
                    )
                else -> listOf(selectedProvider)
            }
        } else {
            // All and Licensed scopes search every enabled provider. Web and M3U already returned
            // above.
            hub.enabledProviders()
        }
        // Status lines still go out with this message, so each disabled or unregistered source
        // explains why it was skipped.
        if (providers.isEmpty()) {
            return Result(emptyList(), if (turkish) NONE_ENABLED_TR else NONE_ENABLED_EN,
                statusLines(scope, hub, emptyList(), turkish))
        }
        val outcomes = MultiSourceSearch(providers, timeoutMs).search(SourceQuery(text))
        return Result(outcomes, null, statusLines(scope, hub, outcomes, turkish))
    }

    /**
     * Concrete per-source status for every in-scope provider source. A scope with no sources at
     * all is NOT a failure and yields no lines.
     */
    internal fun statusLines(
        scope: SourceScope,
        hub: ProviderHub,
        outcomes: List<MultiSourceSearch.Outcome>,
        turkish: Boolean
    ): List<StatusLine> =
        hub.providerSources()
            .filter { scope !is SourceScope.Provider || it.id == scope.sourceId }
            .map { source ->
            val providerId = source.providerId!!
            val provider = hub.provider(providerId)
            // Outcomes are matched by providerId. If two sources share a providerId, both show the
            // same outcome.
            val outcome = outcomes.firstOrNull { it.providerId == providerId }
            when {
                // The order of these branches matters. A disabled source reports "disabled" even
                // when its provider id is unregistered. "Not run" is reached only by enabled,
                // registered sources.
                !source.enabled -> StatusLine(
                    if (turkish) "${source.name}: devre dışı — aranmadı."
                    else "${source.name}: disabled — not searched.",
                    isError = false,
                )
                provider == null -> StatusLine(
                    if (turkish) "${source.name}: sağlayıcı kimliği '$providerId' uygulamada kayıtlı değil — aranmadı (kayıt defteri eşleşmesi yanlış)."
                    else "${source.name}: provider id '$providerId' is not registered in the app — not searched (registry mismatch).",
                    isError = true,
                )
                // This branch is reached, for example, when the no-provider path calls this with
                // an empty outcome list.
                outcome == null -> StatusLine(
                    if (turkish) "${source.name}: bu aramada çalıştırılmadı."
                    else "${source.name}: not run in this search.",
                    isError = true,
                )
                // outcome is non-null from here, so the when below renders a concrete line in
                // every branch.
                else -> when (val result = outcome.result) {
                    is ProviderResult.Ok -> {
                        val page = result.value
                        // For example, 8 items, totalFound 40 and excludedCount 3 render as "8
                        // shown • server total: 40 • excluded by license: 3".
                        val allowed = page.items.size
                        val serverTotal = page.totalFound
                        val excluded = page.excludedCount
                        val text = if (turkish) {
                            "${source.name}: $allowed sonuç gösterildi • sunucu toplam: $serverTotal • lisans/izin nedeniyle elenen: $excluded"
                        } else {
                            "${source.name}: $allowed shown • server total: $serverTotal • excluded by license: $excluded"
                        }
                        // The note is appended after " • " only when it is non-null.
                        StatusLine("$text${page.note?.let { " • $it" } ?: ""}", isError = false)
                    }
                    is ProviderResult.Failure -> StatusLine(
                        "${source.name}: ${reasonLabel(result.reason, turkish)} — ${result.message}",
                        isError = true,
                    )
                }
            }
        }

    /**
     * Adding a Reason value fails compilation here until it gets a label, because this exhaustive
     * when has no else.
     */
    private fun reasonLabel(reason: ProviderResult.Reason, turkish: Boolean): String = when (reason) {
        ProviderResult.Reason.NETWORK -> if (turkish) "ağ hatası" else "network error"
        ProviderResult.Reason.TLS -> if (turkish) "güvenli bağlantı kurulamadı" else "secure connection failed"
        ProviderResult.Reason.HTTP_ERROR -> if (turkish) "sunucu hata döndürdü" else "server returned an error"
        ProviderResult.Reason.PARSE -> if (turkish) "yanıt çözümlenemedi" else "response could not be parsed"
        ProviderResult.Reason.NOT_FOUND -> if (turkish) "bulunamadı" else "not found"
        ProviderResult.Reason.INVALID_INPUT -> if (turkish) "geçersiz istek" else "invalid request"
        ProviderResult.Reason.NOT_PERMITTED -> if (turkish) "izin yok" else "not permitted"
        ProviderResult.Reason.NO_PLAYABLE_FILE -> if (turkish) "oynatılabilir dosya yok" else "no playable file"
        ProviderResult.Reason.UNSUPPORTED -> if (turkish) "desteklenmiyor" else "unsupported"
    }

    private const val NONE_ENABLED_TR =
        "Aranabilir kaynak etkin değil. Kaynakları Yönet'ten Internet Archive / PeerTube'u etkinleştirebilirsiniz."
    private const val NONE_ENABLED_EN =
        "No searchable source is enabled. You can enable Internet Archive / PeerTube in Manage Sources."
    private const val NO_SEARCH_TR =
        "Bu kaynak türünde uygulama içi arama yok; aşağıdaki kataloğu kullanın."
    private const val NO_SEARCH_EN =
        "No in-app search for this source type; use the catalog below."
}
