package com.eltedor.silatvpro.player

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.eltedor.silatvpro.data.PlayerFactory
import com.eltedor.silatvpro.security.SensitiveDataRedactor
import java.util.Locale

/**
 * ExoPlayer örnekleri için ince bir fabrika + URL validasyon yardımcısı.
 *
 * Tasarım kararları:
 *  - Bu nesne UI'a hiçbir şey göstermez; URL'yi doğrular (geçersizse
 *    kullanıcıya dönük bir açıklama döner) ve `ExoPlayer` örneği
 *    üretir/yeniden başlatır.
 *  - Her kritik adım `Log.i`/`Log.e` ile teknik olarak loglanır (tag =
 *    [TAG]); URL'ler loglanmadan önce maskelenir.
 */
object PlayerManager {

    const val TAG = "SilaPlayer"

    /** Desteklenen şema listesi. */
    private val SUPPORTED_SCHEMES = setOf("http", "https", "rtmp", "rtmps", "rtsp", "file", "content", "asset", "data", "udp")

    /**
     * URL'yi normalize eder:
     *  - Baş/son boşlukları kırpar.
     *  - Boşluk karakterini %20 olarak kodlar. Diğer karakterleri olduğu gibi
     *    bırakır.
     */
    fun normalizeUrl(raw: String): String {
        return raw.trim().replace(" ", "%20")
    }

    /**
     * Sağlanan ham URL'nin güvenli biçimde oynatılabileceğini kontrol eder.
     * Geçersizse kullanıcıya dönük *Türkçe* bir açıklama döner; geçerliyse `null`.
     */
    fun validate(rawUrl: String): String? {
        // Uses the same normalization as create and switchTo, so the string checked here is the
        // one that gets played.
        val url = normalizeUrl(rawUrl)
        if (url.isBlank()) {
            Log.e(TAG, "validate: BAŞARISIZ → URL boş")
            return "Bu içeriğin oynatma bağlantısı yok (boş URL)."
        }
        val scheme = try {
            // Lowercased so that "HTTP" or "Rtsp" match the set.
            Uri.parse(url).scheme?.lowercase()
        } catch (e: Exception) {
            Log.e(TAG, "validate: BAŞARISIZ → URL ayrıştırılamadı: ${e.message}")
            return "Bağlantı çözümlenemedi (geçersiz URL)."
        }
        // A URL with no scheme, such as "host/live.m3u8", ends up here.
        if (scheme == null) {
            Log.e(TAG, "validate: BAŞARISIZ → şema yok, url=${SensitiveDataRedactor.url(url)}")
            return "Bağlantıda şema (http/https) bulunamadı."
        }
        if (scheme !in SUPPORTED_SCHEMES) {
            Log.e(TAG, "validate: BAŞARISIZ → desteklenmeyen şema '$scheme', url=${SensitiveDataRedactor.url(url)}")
            // Only the scheme goes into the user message. The URL itself is logged only in
            // redacted form.
            return "Bu içerik doğrudan oynatılamıyor (desteklenmeyen bağlantı: $scheme)."
        }
        Log.i(TAG, "validate: OK → scheme=$scheme")
        return null
    }

    /**
     * Verilen URL için yeni bir ExoPlayer örneği oluşturup medya öğesini
     * yükler. Hazırlık henüz başlamaz; üst katman [start] çağırırken başlatır.
     *
     * @param mimeType MIME veya tahmini içerik türü (örn.
     *   "application/x-mpegurl"). Null ya da boşsa ExoPlayer türü kendisi
     *   belirler.
     * @param httpHeaders `PlayerFactory`'ye iletilen HTTP başlıkları.
     */
    fun create(
        context: Context,
        url: String,
        mimeType: String? = null,
        httpHeaders: Map<String, String>? = null,
    ): ExoPlayer {
        val normalized = normalizeUrl(url)
        Log.i(
            TAG,
            "create: ExoPlayer oluşturuluyor, url=${SensitiveDataRedactor.url(normalized)} " +
                "mime=${mimeType ?: "(oto)"} headers=${httpHeaders?.keys ?: "(yok)"}",
        )
        // Audio and text prefer the device language code (e.g. "tr"). Text tracks with no language
        // tag may also be selected.
        val exo: ExoPlayer = PlayerFactory.create(context, httpHeaders).apply {
            // Altyazı ve ses için cihaz dilini tercih et.
            trackSelectionParameters = trackSelectionParameters
                .buildUpon()
                .setPreferredTextLanguage(Locale.getDefault().language)
                .setPreferredAudioLanguage(Locale.getDefault().language)
                .setSelectUndeterminedTextLanguage(true)
                .build()
        }
        val mediaItemBuilder = MediaItem.Builder().setUri(normalized)
        if (!mimeType.isNullOrBlank()) {
            mediaItemBuilder.setMimeType(mimeType)
        }
        // Nothing is loaded until start is called, because the player is not prepared here.
        exo.setMediaItem(mediaItemBuilder.build())
        Log.i(TAG, "create: MediaItem atandı (henüz prepare edilmedi)")
        return exo
    }

    /**
     * Custom [DefaultHttpDataSource.Factory] ile player oluşturur.
     */
    fun createWithFactory(
        context: Context,
        url: String,
        mimeType: String?,
        httpFactory: DefaultHttpDataSource.Factory,
    ): ExoPlayer {
        val normalized = normalizeUrl(url)
        Log.i(
            TAG,
            "createWithFactory: ExoPlayer oluşturuluyor, url=${SensitiveDataRedactor.url(normalized)} " +
                "mime=${mimeType ?: "(oto)"}",
        )
        // These are the same track preferences as in create, so keep the two in step.
        val exo: ExoPlayer = PlayerFactory.createWith(context, httpFactory).apply {
            trackSelectionParameters = trackSelectionParameters
                .buildUpon()
                .setPreferredTextLanguage(Locale.getDefault().language)
                .setPreferredAudioLanguage(Locale.getDefault().language)
                .setSelectUndeterminedTextLanguage(true)
                .build()
        }
        val mediaItemBuilder = MediaItem.Builder().setUri(normalized)
        if (!mimeType.isNullOrBlank()) {
            mediaItemBuilder.setMimeType(mimeType)
        }
        exo.setMediaItem(mediaItemBuilder.build())
        return exo
    }

    /** ExoPlayer'ı hazırlayıp oynatmaya alır. */
    fun start(player: ExoPlayer) {
        Log.i(TAG, "start: prepare() + playWhenReady=true")
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Mevcut oynatıcıda içerik değiştiğinde yeni URL'e geçer, hazırlar ve
     * oynatmayı başlatır.
     */
    fun switchTo(player: ExoPlayer, url: String) {
        switchTo(player, url, mimeType = null)
    }

    fun switchTo(player: ExoPlayer, url: String, mimeType: String?) {
        val normalized = normalizeUrl(url)
        Log.i(
            TAG,
            "switchTo: yeni medya, url=${SensitiveDataRedactor.url(normalized)} mime=${mimeType ?: "(oto)"}",
        )
        val mediaItemBuilder = MediaItem.Builder().setUri(normalized)
        if (!mimeType.isNullOrBlank()) mediaItemBuilder.setMimeType(mimeType)
        // Replaces the current item and resets the position to the default one.
        player.setMediaItem(mediaItemBuilder.build())
        // Unlike create, this prepares right away so the new item starts loading.
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Aynı medya öğesini yeniden hazırlar.
     */
    fun retry(player: ExoPlayer) {
        Log.i(TAG, "retry: prepare() yeniden çağırılıyor")
        // Keeps the current item and playWhenReady as they are, so playback resumes only if
        // playWhenReady was already true.
        player.prepare()
    }

    /** Player'ı serbest bırakır. */
    fun release(player: ExoPlayer) {
        Log.i(TAG, "release: ExoPlayer serbest bırakılıyor")
        // The instance cannot be used after this. A new one must come from create.
        player.release()
    }
}
