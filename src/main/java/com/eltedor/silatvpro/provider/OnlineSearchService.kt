package com.eltedor.silatvpro.provider

/**
 * Top-level orchestrator for the online-results feature. Given the managed
 * [SourceRegistry] and a map of bundled [providers], it:
 *
 *  1. builds the per-source report (reason every source contributed or didn't),
 *  2. runs the fetch through [MultiSourceSearch], and
 *  3. groups the combined results into resolved catalog entities via [ResultGrouper].
 *
 * If there is no searchable provider for any considered source, no search is run.
 */
class OnlineSearchService(
    private val registry: SourceRegistry,
    private val providers: Map<String, SourceProvider>,
    private val timeoutMs: Long = 20_000,
) {
    /**
     * With onlySourceId set, only that registry id is considered. Disabled sources are reported
     * only in this mode and are silently skipped otherwise.
     */
    fun search(text: String, onlySourceId: String? = null): OnlineSearchReport {
        val all = registry.list()
        val considered = if (onlySourceId != null) all.filter { it.id == onlySourceId } else all

        val reports = ArrayList<SourceReport>()
        val runnable = ArrayList<Pair<ManagedSource, SourceProvider>>()

        // Single-source mode on an id with no registry entry: be explicit.
        if (onlySourceId != null && considered.isEmpty()) {
            return OnlineSearchReport(
                listOf(SourceReport(onlySourceId, onlySourceId, SourceReport.State.FAILED,
                    "Kaynak bulunamadı.")),
                emptyList(),
            )
        }

        for (source in considered) {
            val provider = source.providerId?.let { providers[it] }
            when {
                // Checked first, so a disabled source is never searched and never reported as a
                // provider mismatch.
                !source.enabled ->
                    if (onlySourceId != null) reports += SourceReport(
                        source.id, source.name, SourceReport.State.DISABLED, "Kaynak devre dışı."
                    )
                // This branch must come before `provider == null`. Otherwise a source bound to an
                // unregistered provider would be reported as NOT_SUPPORTED.
                source.providerId != null && provider == null ->
                    // Registry/provider mismatch: the source is bound to a searchable provider
                    // by providerId, but no provider with that id was registered in this build.
                    // Surface the exact problem instead of the generic "not supported" message.
                    reports += SourceReport(source.id, source.name, SourceReport.State.FAILED,
                        "Sağlayıcı kimliği '${source.providerId}' uygulamada kayıtlı değil — aranmadı " +
                            "(kayıt defteri eşleşmesi yanlış).")
                provider == null ->
                    // No searchable provider: report it, fabricate nothing. The source
                    // can still be opened in the in-app browser.
                    reports += SourceReport(source.id, source.name, SourceReport.State.NOT_SUPPORTED,
                        "Bu kaynakta arama desteklenmiyor (izinli/belgelenmiş arama yöntemi yok). " +
                            "Siteyi uygulama içi tarayıcıda açabilirsiniz.")
                else -> runnable += source to provider
            }
        }

        val grouperResults = ArrayList<OnlineResult>()
        if (runnable.isNotEmpty()) {
            // Provider id -> every source bound to that provider.
            val sourcesByProviderId = runnable.groupBy({ it.second.id }, { it.first })
            val providerList = runnable.map { it.second }.distinctBy { it.id }
            val search = MultiSourceSearch(providerList, timeoutMs)
            val outcomes = search.search(SourceQuery(text))
            for (outcome in outcomes) {
                // An outcome whose provider id has no bound source is dropped; otherwise it is
                // reported for every source bound to that provider.
                for (source in sourcesByProviderId[outcome.providerId].orEmpty()) when (val result = outcome.result) {
                    is ProviderResult.Ok -> {
                        val page = result.value
                        // Each item is tagged with its source id and name before grouping, so
                        // groups keep their origin.
                        grouperResults += page.items.map { OnlineResult(source.id, source.name, it) }
                        // Count accounting grounded in the provider's own tally: how many items the
                        // source declared (totalFound) vs how many were excluded from the catalog
                        // (excludedCount, reason stated in `note`).
                        val note = page.note?.let { " • $it" }.orEmpty()
                        val stats = "sunucu toplam: ${page.totalFound} • lisans/izin nedeniyle " +
                            "elenen: ${page.excludedCount}$note"
                        reports += SourceReport(source.id, source.name, SourceReport.State.SEARCHED,
                            stats, page.items.size)
                    }
                    is ProviderResult.Failure ->
                        reports += SourceReport(source.id, source.name, SourceReport.State.FAILED, result.message)
                }
            }
        }

        // Only successful outcomes feed the grouper. If nothing ran or everything failed, groups
        // is empty.
        val groups = ResultGrouper.group(grouperResults)
        // Stable report ordering: follow registry order.
        val order = all.map { it.id }
        // sortBy is stable, so reports for the same source keep their insertion order.
        reports.sortBy { order.indexOf(it.sourceId) }
        return OnlineSearchReport(reports, groups)
    }
}
