package com.eltedor.silatvpro.data

import android.content.Context
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import com.eltedor.silatvpro.player.BufferManager

/**
 * ExoPlayer kurulumu — canlı TV + VOD için.
 *
 * Varsayılan olarak Chrome masaüstü User-Agent'ı kullanılır.
 */
object PlayerFactory {

    /** Chrome 124, Windows 10 x64 masaüstü User-Agent'ı. */
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"

    /**
     * With no headers, requests carry USER_AGENT and no other default properties.
     */
    fun create(context: Context): ExoPlayer = create(context, null)

    /**
     * [httpHeaders] → oynatıcı isteklerindeki UA + varsayılan istek başlıkları.
     * null → sabit oynatıcı UA + boş başlık. Bkz. [buildHttpFactory] / [applyHeaders].
     */
    fun create(context: Context, httpHeaders: Map<String, String>?): ExoPlayer =
        createWith(context, buildHttpFactory(httpHeaders))

    /**
     * Oynatıcı için [DefaultHttpDataSource.Factory] kur: cross-protocol redirect'e izin, 15s
     * bağlanma / 20s okuma zaman aşımı, ve başlıkları uygula ([applyHeaders]).
     */
    fun buildHttpFactory(httpHeaders: Map<String, String>?): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
            .also { applyHeaders(it, httpHeaders) }

    /**
     * Başlıkları oynatıcı isteklerine uygular: "User-Agent" (büyük/küçük harf duyarsız) boş
     * değilse UA olarak, yoksa [USER_AGENT]; kalan başlıklar varsayılan istek özellikleri olur.
     */
    fun applyHeaders(factory: DefaultHttpDataSource.Factory, httpHeaders: Map<String, String>?) {
        // The header name matches case-insensitively, so "user-agent" also counts. For example,
        // {"User-Agent": " "} is blank and falls back to USER_AGENT.
        val ua = httpHeaders
            ?.entries?.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }?.value
            ?.takeIf { it.isNotBlank() }
            ?: USER_AGENT
        // The user agent is set separately from the other properties, which is why User-Agent is
        // filtered out below.
        factory.setUserAgent(ua)
        // UA ayrıca ayarlandığından varsayılan istek özelliklerinde User-Agent bırakılmaz.
        val other = httpHeaders
            ?.filterKeys { !it.equals("User-Agent", ignoreCase = true) }
            ?.takeIf { it.isNotEmpty() }
        // This is always called with an explicit map, so a null map or one holding only User-Agent
        // still sets no extra request properties.
        factory.setDefaultRequestProperties(other ?: emptyMap())
    }

    /** [create]'in paylaştığı renderer/extractor/buffer kurulumu, caller-yapımlı http kaynak fabrikasıyla. */
    fun createWith(context: Context, httpDataSourceFactory: DefaultHttpDataSource.Factory): ExoPlayer {
        // DefaultDataSource sends http(s) URIs through the configured HTTP factory and still opens
        // local, asset and content URIs.
        val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)

        val extractorsFactory = DefaultExtractorsFactory()
            // Sabit bit hızlı akışlarda seek desteği.
            .setConstantBitrateSeekingEnabled(true)
            .setConstantBitrateSeekingAlwaysEnabled(true)
            // IDR olmayan anahtar kareleri kabul et + erişim birimlerini algıla.
            .setTsExtractorFlags(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                    or DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS,
            )

        // Media sources built here use the extractor flags above for progressive and TS streams,
        // and the data source for every load.
        val mediaSourceFactory = DefaultMediaSourceFactory(context, extractorsFactory)
            .setDataSourceFactory(dataSourceFactory)

        // setEnableDecoderFallback(true) → birincil decoder başlatılamazsa alternatif denenir.
        // setExtensionRendererMode(EXTENSION_RENDERER_MODE_OFF) → extension renderer'lar kapalı.
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

        // LoadControl BufferManager'dan gelir.
        val loadControl = BufferManager.create()

        // Each call builds a new ExoPlayer, and the caller owns it and must release it.
        return ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            // Ses çıkışı "gürültülü" hale gelince (ör. kulaklık çıkarılınca) otomatik duraklat.
            .setHandleAudioBecomingNoisy(true)
            .build()
    }
}
