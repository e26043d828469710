package com.eltedor.silatvpro.provider

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs one query against several providers at once. Each provider is isolated: an exception or
 * running past [timeoutMs] turns into that provider's own [ProviderResult.Failure] and never
 * keeps the others' results away. Outcomes come back in the order of [providers].
 */
class MultiSourceSearch(
    private val providers: List<SourceProvider>,
    private val timeoutMs: Long,
) {
    data class Outcome(
        val providerId: String,
        val sourceName: String,
        val result: ProviderResult<SearchPage>,
    )

    fun search(query: SourceQuery): List<Outcome> {
        if (providers.isEmpty()) return emptyList()
        val pool = Executors.newFixedThreadPool(providers.size) { r ->
            Thread(r, "source-search").apply { isDaemon = true }
        }
        try {
            val futures: List<Future<ProviderResult<SearchPage>>> =
                providers.map { p -> pool.submit<ProviderResult<SearchPage>> { p.search(query) } }
            // One deadline for the whole run, so N slow providers still finish within timeoutMs.
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            return providers.zip(futures).map { (p, f) ->
                val result = try {
                    f.get(maxOf(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)
                } catch (e: TimeoutException) {
                    f.cancel(true)
                    ProviderResult.Failure(
                        ProviderResult.Reason.NETWORK,
                        "[arama] ${p.displayName} ${timeoutMs / 1000} sn içinde yanıt vermedi (zaman aşımı).",
                    )
                } catch (e: ExecutionException) {
                    val cause = e.cause ?: e
                    ProviderResult.Failure(
                        ProviderResult.Reason.NETWORK,
                        "[arama] Beklenmeyen hata: ${cause.javaClass.simpleName}" +
                            (cause.message?.takeIf { it.isNotBlank() }?.let { ": ${it.take(120)}" } ?: ""),
                    )
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    f.cancel(true)
                    ProviderResult.Failure(ProviderResult.Reason.NETWORK, "[arama] Arama kesildi.")
                }
                Outcome(p.id, p.displayName, result)
            }
        } finally {
            pool.shutdownNow()
        }
    }
}
