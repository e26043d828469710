package com.eltedor.silatvpro.provider.filter

/** Bir isteğe filtre kararı veren arayüz. */
interface RequestFilter {
    fun match(req: FilterRequest): FilterDecision

    /**
     * İsteğe uygulanan siteye özel istisna kuralının ham metni; yoksa `null`.
     */
    fun siteException(req: FilterRequest): String? = null

    companion object {
        /**
         * [NetworkFilterEngine]'i arayüze bağlar: `match` motorun `match`ine,
         * `siteException` motorun `siteScopedException`'ına gider.
         */
        fun of(engine: NetworkFilterEngine): RequestFilter =
            object : RequestFilter {
                override fun match(req: FilterRequest) = engine.match(req)
                // Only the rule's raw text leaves the engine; null when no site-scoped exception
                // applies.
                override fun siteException(req: FilterRequest) =
                    engine.siteScopedException(req)?.raw
            }
    }
}
