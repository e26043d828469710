package com.eltedor.silatvpro.provider

import com.eltedor.silatvpro.model.Channel
import java.io.UnsupportedEncodingException

/**
 * Glue: provider resolution + the app's existing stream probe.
 */
object ProviderPlayback {

    sealed class Outcome {
        data class Ready(val channel: Channel, val stream: ResolvedStream, val verified: Boolean) : Outcome()
        data class Unavailable(val reason: String) : Outcome()
    }

    /**
     * Resolve then probe, walking the provider's own alternatives when the primary
     * fails. The probe result is carried into the [Outcome.verified] flag so the
     * player can warn when it had to proceed anyway.
     */
    @Throws(UnsupportedEncodingException::class)
    fun prepare(provider: SourceProvider, fetcher: HttpFetcher, item: SourceItem): Outcome {
        // A resolve failure returns the provider's message directly, and no probe is attempted.
        val resolved = when (val r = provider.resolve(item.id)) {
            is ProviderResult.Failure -> return Outcome.Unavailable(r.message)
            is ProviderResult.Ok -> r.value
        }
        return probeWithFallback(provider, fetcher, item, resolved)
    }

    private fun probeWithFallback(
        provider: SourceProvider,
        fetcher: HttpFetcher,
        item: SourceItem,
        primary: ResolvedStream
    ): Outcome {
        // The primary always comes first, followed by at most MAX_FALLBACKS alternatives. With 5
        // alternatives, only 4 streams are probed.
        val streams = listOf(primary) + primary.alternatives.take(MAX_FALLBACKS)
        val failures = mutableListOf<String>()
        var anyPlayable = false

        // Bounded: at most MAX_FALLBACKS alternatives are probed after the primary.
        for ((index, stream) in streams.withIndex()) {
            // The first stream that is not NotPlayable is returned. verified is true only when
            // that stream probed Playable; Unknown gives false.
            when (val probe = StreamValidator.probe(fetcher, stream.url)) {
                is StreamValidator.ProbeResult.Playable -> anyPlayable = true
                is StreamValidator.ProbeResult.NotPlayable -> {
                    // The label is the file name, or a 1-based "dosya N" when the name is blank.
                    failures.add(if (streams.size == 1) probe.reason else "${stream.fileName.ifBlank { "dosya ${index + 1}" }}: ${probe.reason}")
                    continue
                }
                is StreamValidator.ProbeResult.Unknown -> Unit // not a reason to skip
            }
            return Outcome.Ready(toChannel(item, stream, provider.displayName), stream, verified = anyPlayable)
        }

        // For a single file the probe's own reason is shown as is; the aggregate
        // phrasing belongs to the plural case.
        return if (streams.size == 1) {
            // failures cannot be empty here: every stream, including the primary, was NotPlayable.
            Outcome.Unavailable("[akış yoklaması] ${failures.first()}")
        } else {
            Outcome.Unavailable(
                "[akış yoklaması] Bu kaydın ${streams.size} dosya seçeneğinin hiçbiri açılamadı (${failures.joinToString("; ")}). " +
                    "Kaydı barındıran sunucu geçici olarak sorunlu olabilir; başka bir kayıt seçin."
            )
        }
    }

    /**
     * For an item known only by id: resolves [itemId] directly and builds a minimal
     * [SourceItem] for it; a blank [title] falls back to the id.
     */
    @Throws(UnsupportedEncodingException::class)
    fun prepareById(provider: SourceProvider, fetcher: HttpFetcher, itemId: String, title: String): Outcome {
        val resolved = when (val r = provider.resolve(itemId)) {
            is ProviderResult.Failure -> return Outcome.Unavailable(r.message)
            is ProviderResult.Ok -> r.value
        }
        val item = SourceItem(
            providerId = provider.id,
            id = itemId,
            title = title.ifBlank { itemId },
            detailsUrl = resolved.sourcePageUrl,
            licenseUrl = resolved.licenseUrl
        )
        return probeWithFallback(provider, fetcher, item, resolved)
    }

    /**
     * With 3, at most 4 probes run per item.
     */
    private const val MAX_FALLBACKS = 3

    /**
     * A missing thumbnail becomes "", and empty headers become null.
     */
    fun toChannel(item: SourceItem, stream: ResolvedStream, groupName: String): Channel = Channel(
        name = item.title,
        group = groupName,
        url = stream.url,
        logo = item.thumbnailUrl ?: "",
        year = item.year,
        isLive = false,
        httpHeaders = stream.headers.takeIf { it.isNotEmpty() }
    )
}
