/*
 * Keeps a video quality preference as Compose state, saved in SharedPreferences. It also turns a
 * VideoQuality into size and bitrate limits for the player's track selection. Until init has run,
 * prefs is null, so setQualityPreference changes the value in memory only. apply uses the stored
 * preference by default. It writes to a DefaultTrackSelector's parameters, or otherwise to the
 * player's trackSelectionParameters. availableOptions returns the same five values for any player.
 */
package com.eltedor.silatvpro.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/**
 * Video kalitesini yöneten singleton.
 * Kullanıcının genel tercihini kaydeder.
 */
object VideoQualityManager {

    private const val PREFS   = "sila_tv_prefs"
    private const val KEY     = "video_quality"

    /**
     * Null until init, then set once and kept for the object's lifetime.
     */
    private var prefs: SharedPreferences? = null

    /** Kullanıcının kaydettiği kalite tercihi */
    var preference by mutableStateOf(VideoQuality.AUTO)
        private set

    fun init(context: Context) {
        // Repeat calls return here, so the stored value is loaded once and later contexts are
        // ignored.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as "AUTO". An unknown stored name makes valueOf throw, and
        // runCatching maps that to AUTO.
        preference = runCatching {
            VideoQuality.valueOf(prefs?.getString(KEY, null) ?: "AUTO")
        }.getOrDefault(VideoQuality.AUTO)
    }

    fun setQualityPreference(q: VideoQuality) {
        preference = q
        // Nothing is saved while prefs is null. apply() writes asynchronously.
        prefs?.edit()?.putString(KEY, q.name)?.apply()
    }

    /** Kaliteyi anında uygula (sessizce, UI açmadan) */
    fun apply(player: ExoPlayer, q: VideoQuality = preference) {
        try {
            val ts = player.trackSelector as? DefaultTrackSelector
            if (ts != null) {
                val params = ts.buildUponParameters()
                // AUTO and SOURCE both clear size limits and differ only in forcing the highest
                // supported bitrate. Fixed levels cap height only, so P720 allows any width up to
                // 720 pixels high.
                when (q) {
                    VideoQuality.AUTO -> params
                        .clearVideoSizeConstraints()
                        .setForceHighestSupportedBitrate(false)
                    VideoQuality.SOURCE -> params
                        .clearVideoSizeConstraints()
                        .setForceHighestSupportedBitrate(true)
                    else -> params
                        .setMaxVideoSize(Int.MAX_VALUE, q.maxHeight)
                        .setForceHighestSupportedBitrate(false)
                }
                ts.setParameters(params.build())
            } else {
                // Trackselector DefaultTrackSelector değil — ExoPlayer parametrelerini kullan
                val builder = player.trackSelectionParameters.buildUpon()
                // This path sets no bitrate flag, so AUTO and SOURCE behave the same here.
                when (q) {
                    VideoQuality.AUTO, VideoQuality.SOURCE ->
                        builder.clearVideoSizeConstraints()
                    else ->
                        builder.setMaxVideoSize(Int.MAX_VALUE, q.maxHeight)
                }
                player.trackSelectionParameters = builder.build()
            }
        } catch (_: Exception) { }
    }

    /** İçerik gerçekten ABR (adaptive) mı sunuyor? (>1 kalite seviyesi varsa) */
    fun isAdaptive(player: ExoPlayer): Boolean {
        return try {
            val videoGroups = player.currentTracks.groups
                .filter { it.type == C.TRACK_TYPE_VIDEO }
            // Counts video tracks with a positive height across all video groups. For example,
            // heights 1080, 720 and 480 give 3, which is adaptive, while one track gives false.
            val count = videoGroups.sumOf { g ->
                (0 until g.length).count { i ->
                    g.getTrackFormat(i).height > 0
                }
            }
            count > 1
        } catch (_: Exception) { false }
    }

    /**
     * The player argument is not read.
     */
    fun availableOptions(player: ExoPlayer): List<VideoQuality> {
        return listOf(
            VideoQuality.AUTO,
            VideoQuality.P1080,
            VideoQuality.P720,
            VideoQuality.P480,
            VideoQuality.SOURCE,
        )
    }
}
