package com.eltedor.silatvpro.player

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.eltedor.silatvpro.data.PlayerFactory
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.WatchHistoryRepository
import com.eltedor.silatvpro.security.SensitiveDataRedactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Oynatıcı yaşam döngüsünü yöneten PlaybackController.
 *
 * ## Hata sırası (createPlayer().onPlayerError)
 * 1. Ses parçası değişimi sonrası format hatası → önceki ses parametrelerine dön
 *    ve yeniden dene.
 * 2. Önceki sese dönüş de başarısızsa → yeniden yüklemeden net hata göster.
 * 3. READ_POSITION_OUT_OF_RANGE → varsayılan konuma seek + tek yeniden deneme.
 * 4. Geçici hata (ErrorHandler.isRetriable) → en fazla [MAX_RETRY] kez gecikmeli
 *    otomatik tekrar (PlayerManager.retry).
 * 5. Format/konteyner hatası → StreamResolver ile ikincil tespit (tek sefer).
 *    Playable/Unknown → yeniden yükle; NotPlayable → gerekçe gösterilir.
 * 6. Aksi hâlde kullanıcıya ErrorHandler.message gösterilir.
 *
 * ## Otomatik kaldığı yerden devam
 * Canlı olmayan kanallarda geçmişteki kayıtlı konum ilk READY'de bir kez
 * uygulanır. Konum sürenin %95'inin altındaysa seek yapılır; canlı / dinamik
 * akışlara dokunulmaz.
 *
 * ## Yaşam döngüsü
 * - [createPlayer]: PlayerFactory.buildHttpFactory + PlayerManager.createWithFactory +
 *   VideoQualityManager.init/apply.
 * - [switchTo]: Mevcut player üzerinde kaynak değiştirme (kanal değişiminde
 *   PlayerFactory.applyHeaders ile DefaultHttpDataSource.Factory'nin istek
 *   header'ları da güncellenir).
 * - [release]: Oynatıcıyı bırakır.
 */
class PlaybackController(
    private val context: Context,
    private var channel: Channel,
    private val scope: CoroutineScope,
    /**
     * Terminal bir hata alındığında `onDeadVerdict(channelUrl, flag)` çağrılır:
     * HTTP 404/410 ve dosya bulunamadı → true; konteyner/manifest ayrıştırma
     * hataları → false. Diğer hatalarda çağrılmaz. Varsayılan null.
     */
    private val onDeadVerdict: ((String, Boolean) -> Unit)? = null,
) {

    var errorMessage by mutableStateOf<String?>(null)
        private set
    var buffering by mutableStateOf(true)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    /** İlk READY'e ulaşıldı mı. */
    var everReady by mutableStateOf(false)
        private set
    /** Oynatılamayan ses parçasının etiketi (uyarı için). */
    var audioTrackWarning by mutableStateOf<String?>(null)
        private set

    /** Etkin ExoPlayer örneği (createPlayer sonrası dolar). */
    private var exo: ExoPlayer? = null

    // İçsel durum
    private var retryCount = 0
    private var triedDetectionRecovery = false
    private var triedLivePositionRecovery = false

    /**
     * Asenkron işler yarışsa bile eski doğrulamanın/yeniden yüklemenin sonradan
     * uygulanmasını engelleyen sayaç. Yeniden denemede ve kanal değişiminde artar.
     */
    private var playEpoch = 0
    private var awaitingAudioSwitch = false
    private var audioRecoveryInProgress = false
    private var lastGoodAudioParams: TrackSelectionParameters? = null
    private var lastAttemptedAudioLabel: String? = null
    private var pendingResumeMs: Long? = null
    private var resumeApplied = false

    // İzleme geçmişinde bu oturum bir kez sayılır
    private var historyCountedThisSession = false

    // Tespit edilen akış türü ve MIME (log ve hata mesajı için)
    private var detectedKind: String = "OTHER"
    private var detectedMime: String? = null
    private var httpFactory: DefaultHttpDataSource.Factory? = null

    /** Oynatıcıyı bir kez oluşturup başlatır; release edilmeden tekrarlanmaz. */
    fun createPlayer(): ExoPlayer {
        // A second call returns the existing player unchanged, even if the channel has changed
        // since. A new player is built only after release().
        exo?.let { return it }

        // URL'den akış türü + MIME tespiti
        detectedKind = StreamResolver.kindFromUrl(channel.url)
        detectedMime = StreamResolver.mimeFor(detectedKind)
        Log.i(TAG, "PlaybackController: '${channel.name}' kind=$detectedKind mime=${detectedMime ?: "(oto)"}")

        // Kanal header'larıyla HTTP factory
        val factory = PlayerFactory.buildHttpFactory(channel.httpHeaders)
        httpFactory = factory

        // Oynatıcıyı üret
        val player = PlayerManager.createWithFactory(context, channel.url, detectedMime, factory)

        // Kayıtlı video-kalite tercihini OKU ve bu oynatıcıya uygula
        VideoQualityManager.init(context)
        VideoQualityManager.apply(player)

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "onPlayerError: ${error.errorCodeName} (${error.errorCode})", error)

                // Ses parçası değişimi sonrası format hatası: önceki sese dön ve yeniden dene.
                if (awaitingAudioSwitch && ErrorHandler.isFormatError(error)) {
                    // Clearing this flag while setting audioRecoveryInProgress routes a second
                    // format error to the next branch. That branch gives up instead of looping on
                    // restore attempts.
                    awaitingAudioSwitch = false
                    audioRecoveryInProgress = true
                    buffering = true
                    Log.w(TAG, "ses parçası decoder init başarısız (${error.errorCodeName}) → önceki ses geri yükleniyor")
                    // Bozuk sese takılı kalmamak için en son çalışan ses parametresini hemen uygula.
                    try {
                        // Restore the last working audio parameters before the delayed reload, so
                        // the retry does not reopen the failing track. Failures are ignored here,
                        // and the reload still runs.
                        lastGoodAudioParams?.let { player.trackSelectionParameters = it }
                    } catch (_: Exception) {}
                    audioTrackWarning = lastAttemptedAudioLabel ?: ""
                    val epoch = playEpoch
                    scope.launch {
                        delay(150)
                        // The epoch is captured before the delay and checked after it. retry() and
                        // switchTo(Channel) bump playEpoch, so a delayed reload queued for an
                        // earlier attempt or channel is dropped instead of hitting the new one.
                        if (epoch != playEpoch) return@launch
                        try { PlayerManager.retry(player) } catch (_: Exception) {}
                    }
                    return
                }

                // Önceki sese geri dönüş DE başarısız olduysa döngüye girmemek için
                // yeniden yükleme YAPMADAN net hatayı göster.
                if (audioRecoveryInProgress && ErrorHandler.isFormatError(error)) {
                    audioRecoveryInProgress = false
                    Log.w(TAG, "önceki sese dönüş de başarısız → yeniden yükleme YAPILMADAN net hata gösteriliyor")
                    showFinalError(error)
                    return
                }

                // READ_POSITION_OUT_OF_RANGE → varsayılan konuma seek + tek yeniden deneme
                if (error.errorCode == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE && !triedLivePositionRecovery) {
                    triedLivePositionRecovery = true
                    buffering = true
                    Log.w(TAG, "READ_POSITION_OUT_OF_RANGE → live edge'den güvenli yeniden başlatma")
                    val epoch = playEpoch
                    scope.launch {
                        try {
                            if (epoch != playEpoch) return@launch
                            player.seekToDefaultPosition()
                            delay(200)
                        } catch (_: Exception) { return@launch }
                        try { if (epoch != playEpoch) return@launch; PlayerManager.retry(player) } catch (_: Exception) {}
                    }
                    return
                }

                // Geçici hata → gecikmeli otomatik tekrar (en fazla MAX_RETRY kez)
                if (ErrorHandler.isRetriable(error) && retryCount < MAX_RETRY) {
                    retryCount++
                    buffering = true
                    Log.w(TAG, "otomatik tekrar #$retryCount (geçici hata)")
                    val epoch = playEpoch
                    scope.launch {
                        delay(1200L)
                        if (epoch != playEpoch) return@launch
                        try { PlayerManager.retry(player) } catch (_: Exception) {}
                    }
                    return
                }

                // Container/format hatası → Content-Type ikincil tespiti (tek sefer, döngü yok);
                // eski epoch'a ait sonuçlar uygulanmaz.
                if (ErrorHandler.isFormatError(error) && !triedDetectionRecovery) {
                    triedDetectionRecovery = true
                    buffering = true
                    Log.w(TAG, "format/konteyner hatası → ikincil tespit (Content-Type) deneniyor")
                    val epoch = playEpoch
                    scope.launch {
                        // The epoch is checked both before and after resolve, because the lookup
                        // can outlast a channel switch. Its result must not reload or mark an
                        // error on a channel that has since changed.
                        if (epoch != playEpoch) return@launch
                        val result = StreamResolver.resolve(channel.url, channel.httpHeaders)
                        if (epoch != playEpoch) return@launch
                        when (result) {
                            is StreamResolver.Result.Playable ->
                                reloadWith(player, result.info)
                            is StreamResolver.Result.NotPlayable -> {
                                errorMessage = result.reason
                                buffering = false
                            }
                            is StreamResolver.Result.Unknown -> reloadWith(player, result.info)
                        }
                    }
                    return
                }

                // Kurtarılamaz → kullanıcı mesajı
                showFinalError(error)
            }

            override fun onPlaybackStateChanged(state: Int) {
                // Any state other than BUFFERING, including IDLE and ENDED, clears the buffering
                // indicator.
                buffering = state == Player.STATE_BUFFERING
                if (state == Player.STATE_READY) {
                    // Hazır; yeniden deneme sayacını sıfırla
                    retryCount = 0
                    everReady = true
                    // Kaldığı yerden devam (bir kez; canlı/dinamik akışta seek YOK).
                    if (!resumeApplied && !channel.isLive) {
                        val live = try {
                            player.isCurrentMediaItemLive || player.isCurrentMediaItemDynamic
                        } catch (_: Exception) { false }
                        val t = pendingResumeMs?.takeIf { it > 0 }
                        // For example, with a duration of 100 000 ms the cut-off is 95 000 ms. A
                        // saved position of 96 000 is ignored and playback starts from the
                        // beginning, while 40 000 is applied. An unknown (non-positive) duration
                        // skips the seek.
                        if (!live && t != null && player.duration > 0 && t < (player.duration * 0.95).toLong()) {
                            try { player.seekTo(t) } catch (_: Exception) {}
                        }
                        resumeApplied = true
                    }
                    // Ses seçimi başarıyla oynatmaya başladı → bunu "son iyi" say.
                    if (awaitingAudioSwitch) {
                        awaitingAudioSwitch = false
                        exo?.let { try { lastGoodAudioParams = it.trackSelectionParameters } catch (_: Exception) {} }
                    }
                    // Önceki sese dönüş tamamlandı.
                    if (audioRecoveryInProgress) audioRecoveryInProgress = false
                }
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }
        })

        // Kaldığı yerden: geçmişteki kayıtlı konumu (READY'de uygulanır)
        pendingResumeMs = try {
            // The saved position is loaded before start(), so it is already in place when the
            // first READY arrives. A lookup failure just means there is no resume.
            if (channel.isLive) null else WatchHistoryRepository.resumePositionMs(channel)
        } catch (_: Exception) { null }
        PlayerManager.start(player)
        // exo is assigned only after start(). Callers of the public actions see no player until it
        // has been started.
        exo = player
        return player
    }

    /** Hata ekranındaki "Yeniden Dene" — yeni retry bütçesiyle başa döner. */
    fun retry() {
        // This resets the retry budgets and one-shot recoveries, but not the audio-switch state.
        playEpoch++                  // gecikmeli doğrulamayı geçersiz kıl
        retryCount = 0
        triedDetectionRecovery = false
        triedLivePositionRecovery = false
        errorMessage = null
        buffering = true
        try { exo?.let { PlayerManager.retry(it) } } catch (_: Exception) {}
    }

    /** İkincil tespit sonrası MediaItem'ı yeniden yükle. */
    private fun reloadWith(p: ExoPlayer, info: StreamResolver.StreamInfo) {
        detectedKind = info.kind
        detectedMime = info.mimeType
        Log.i(TAG, "İkincil tespit → kind=${info.kind} mime=${info.mimeType ?: "(oto)"} url=${SensitiveDataRedactor.url(info.url)}")
        try {
            PlayerManager.switchTo(p, info.url, info.mimeType)
        } catch (e: Exception) {
            showFinalErrorText("İkincil tespit sonrası yeniden yükleme başarısız.")
        }
    }

    private fun showFinalError(error: PlaybackException) {
        errorMessage = ErrorHandler.message(error) +
            "\nTespit: tür=$detectedKind, MIME=${detectedMime ?: "—"}"
        buffering = false
        reportDeadIfTerminal(error)
    }

    /** Yalnız kalıcı terminal hatalarda onDeadVerdict'i çağırır. */
    private fun reportDeadIfTerminal(error: PlaybackException) {
        val report = onDeadVerdict ?: return
        when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
                val status = httpStatusOf(error)
                // Only 404 and 410 count as dead. Other HTTP statuses, including an unreadable
                // status (-1), produce no verdict.
                if (status == 404 || status == 410) report(channel.url, true)
            }
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> report(channel.url, true)
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> report(channel.url, false)
        }
    }

    /** Hata zincirinden HTTP yanıt kodunu çıkarır (en fazla 6 seviye); yoksa -1. */
    private fun httpStatusOf(error: PlaybackException): Int {
        var t: Throwable? = error
        var guard = 0
        // This looks at the error itself and up to five causes. The guard also ends the walk on a
        // cyclic cause chain.
        while (t != null && guard++ < 6) {
            if (t is HttpDataSource.InvalidResponseCodeException) {
                return t.responseCode
            }
            t = t.cause
        }
        return -1
    }

    /**
     * Unlike showFinalError, this never calls onDeadVerdict.
     */
    private fun showFinalErrorText(text: String) {
        errorMessage = text + "\nTespit: tür=$detectedKind, MIME=${detectedMime ?: "—"}"
        buffering = false
    }

    // ── PUBLIC ACTIONS ──────────────────────────────────────────────────

    fun togglePlayPause() {
        val p = exo ?: return
        try { p.playWhenReady = !p.playWhenReady } catch (_: Exception) {}
    }

    fun selectAudioTrack(option: AudioTrackManager.Option) {
        val p = exo ?: return
        try {
            // başarısız olursa geri dönülecek EN SON ÇALIŞAN ayar
            lastGoodAudioParams = p.trackSelectionParameters
            lastAttemptedAudioLabel = option.label
            awaitingAudioSwitch = true
            AudioTrackManager.select(p, option)
        } catch (e: Exception) {
            awaitingAudioSwitch = false
        }
    }

    fun clearAudioWarning() { audioTrackWarning = null }

    fun setVideoQuality(q: VideoQuality) {
        // Kullanıcının tercihini kalıcılaştır + aktif oynatıcıya uygula (anında).
        VideoQualityManager.setQualityPreference(q)
        exo?.let { VideoQualityManager.apply(it, q) }
    }
    /** Uyarlamalı (HLS/DASH/SS) akış — kalite menüsü yalnız o türlerde anlamlı. */
    fun supportsVideoQuality(): Boolean {
        // Kind comparison is case-insensitive. For other kinds, the player's own tracks decide.
        return when (detectedKind.uppercase()) {
            "SS", "HLS", "DASH" -> true
            else -> exo?.let { VideoQualityManager.isAdaptive(it) } ?: false
        }
    }

    /** Göreli atlama, [0, süre] aralığında kısıtlı. */
    fun seekBy(deltaMs: Long) {
        val p = exo ?: return
        try {
            val dur = p.duration
            // Example: at position 5 000 with delta -10 000, the seek target is 0. When the
            // duration is unknown (negative), only the lower bound applies.
            val next = (p.currentPosition + deltaMs).coerceAtLeast(0L)
            p.seekTo(if (dur > 0) next.coerceAtMost(dur) else next)
        } catch (_: Exception) {}
    }

    /** Mevcut oynatıcıda yalnız URL'yi değiştirir — epoch'a dokunmaz. */
    fun switchTo(url: String) {
        val p = exo ?: return
        buffering = true
        try { PlayerManager.switchTo(p, url) } catch (_: Exception) {}
    }

    fun switchTo(newChannel: Channel) {
        val p = exo ?: return
        // gerçek kaynak değişimi — bekleyen tüm doğrulamaları geçersiz kıl
        playEpoch++
        recordHistory()              // mevcut kanalın ilerlemesini kaydet
        channel = newChannel
        retryCount = 0
        triedDetectionRecovery = false
        triedLivePositionRecovery = false
        awaitingAudioSwitch = false
        audioRecoveryInProgress = false
        lastGoodAudioParams = null
        lastAttemptedAudioLabel = null
        audioTrackWarning = null
        pendingResumeMs = try {
            if (newChannel.isLive) null else WatchHistoryRepository.resumePositionMs(newChannel)
        } catch (_: Exception) { null }
        resumeApplied = false
        historyCountedThisSession = false   // yeni kanal için sayaç yeniden
        everReady = false
        errorMessage = null
        // kanal değişiminde header'ları taze uygula
        httpFactory?.let { PlayerFactory.applyHeaders(it, newChannel.httpHeaders) }
        detectedKind = StreamResolver.kindFromUrl(newChannel.url)
        detectedMime = StreamResolver.mimeFor(detectedKind)
        buffering = true
        try { PlayerManager.switchTo(p, newChannel.url, detectedMime) } catch (_: Exception) {}
    }

    /**
     * Watchdog zaman aşımı: hiç oynatış başlamadıysa hata göster.
     */
    fun watchdogTimeout() {
        // An error already on screen is never overwritten by the timeout message.
        if (errorMessage != null) return
        val p = exo
        // The timeout fires only when nothing shows that playback started: no READY so far, not
        // playing, and the position has not moved past 0.
        if (!everReady && !isPlaying &&
            (p == null || (!p.isPlaying && p.playbackState != Player.STATE_READY && p.currentPosition <= 0L))
        ) {
            errorMessage = "Yayın 25 saniye içinde başlamadı (sunucu yanıt vermiyor olabilir)."
            buffering = false
        }
    }

    /**
     * İzleme konumunu mevcut kanal için geçmişe kaydeder (süre bilinmiyorsa kaydetmez).
     */
    fun recordHistory() {
        val p = exo ?: return
        try {
            val dur = p.duration
            val pos = p.currentPosition
            // When the duration is unknown (live or not yet loaded), nothing is saved.
            if (dur > 0) {
                // 15 sn'ye ulaşınca bu oturum sayılmış kabul edilir (tekrar sayılmaz)
                WatchHistoryRepository.record(channel, pos, dur, !historyCountedThisSession)
                if (pos >= 15_000L) historyCountedThisSession = true
            }
        } catch (_: Exception) {}
    }

    /** Ekran arka plana geçince (ON_PAUSE / ON_STOP) izleme kaydını yazan yaşam döngüsü gözlemcisi. */
    fun createLifecycleObserver(): LifecycleEventObserver =
        LifecycleEventObserver { owner, event -> recordHistoryOnBackground(this, owner, event) }

    fun release() {
        // exo is cleared even if release throws, so a later createPlayer() builds a fresh player.
        try { exo?.let { PlayerManager.release(it) } } catch (_: Exception) {}
        exo = null
    }

    companion object {
        private const val TAG = "SilaPlayer"
        private const val MAX_RETRY = 3
    }
}
