/*
 * Lazily builds one shared SourceRegistry and the services around it, each with double-checked
 * locking: the volatile field is read without a lock, then checked again inside
 * synchronized(this). The search service, hub and opener all get the registry through
 * registry(context), so whichever is asked for first creates it. Only the context from that first
 * call is used, and later contexts are ignored.
 */
package com.eltedor.silatvpro.provider.platform

import android.content.Context
import com.eltedor.silatvpro.provider.BrowserPreference
import com.eltedor.silatvpro.provider.DefaultProviders
import com.eltedor.silatvpro.provider.HttpUrlConnectionFetcher
import com.eltedor.silatvpro.provider.OnlineSearchService
import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.SourceOpener
import com.eltedor.silatvpro.provider.SourceProvider
import com.eltedor.silatvpro.provider.SourceRegistry

/**
 * Uygulama-geneli tekil [SourceRegistry] ve ona bağlı servisler; her biri ilk
 * çağrıda bir kez kurulur.
 */
object SourceRegistryHolder {

    @Volatile
    private var instance: SourceRegistry? = null

    @Volatile
    private var search: OnlineSearchService? = null

    @Volatile
    private var hubInstance: ProviderHub? = null

    @Volatile
    private var preference: BrowserPreference? = null

    @Volatile
    private var opener: SourceOpener? = null

    /** Kayıt tercihlere yazıldığından ilk çağrıda context gerekir. */
    fun registry(context: Context): SourceRegistry =
        instance ?: synchronized(this) {
            instance ?: SourceRegistry(SharedPrefsSourceStore(context)).also { instance = it }
        }

    /** Paylaşılan HTTP istemcisi. */
    val fetcher: HttpUrlConnectionFetcher by lazy { HttpUrlConnectionFetcher() }

    /**
     * Built once from the shared fetcher, so the search service and the hub use the same provider
     * map.
     */
    private val providers: Map<String, SourceProvider> by lazy { DefaultProviders.create(fetcher) }

    fun searchService(context: Context): OnlineSearchService =
        search ?: synchronized(this) {
            // Calling registry(context) while holding the lock does not deadlock, because Java
            // monitors are reentrant on the same object.
            search ?: OnlineSearchService(registry(context), providers).also { search = it }
        }

    /** Sağlayıcı merkezi için tek örnek. */
    fun hub(context: Context): ProviderHub =
        hubInstance ?: synchronized(this) {
            hubInstance ?: ProviderHub(providers, registry(context), fetcher).also { hubInstance = it }
        }

    fun browserPreference(context: Context): BrowserPreference =
        preference ?: synchronized(this) {
            preference ?: BrowserPreference(SharedPrefsOpenModeStore(context)).also { preference = it }
        }

    fun opener(context: Context): SourceOpener =
        opener ?: synchronized(this) {
            // browserPreference(context) re-enters the same monitor, so the opener and the
            // preference are created under one lock.
            opener ?: SourceOpener(registry(context), browserPreference(context)).also { opener = it }
        }
}
