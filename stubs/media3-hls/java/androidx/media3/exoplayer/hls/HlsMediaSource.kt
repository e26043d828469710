// Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which no registry here
// serves. The app's DefaultMediaSourceFactory (data/PlayerFactory.kt) loads `HlsMediaSource.Factory`
// by name for every .m3u8 item; without it an HLS channel can't be played at all. This one reads the
// playlist through the app's data source (its headers included), follows a master playlist to its
// first variant, and plays the segments the media playlist lists at that moment one after another
// as progressive streams. No playlist reloads, variant switching, encryption or HLS-specific tracks.
// Used by the tests and the start command under Robolectric (a test source root in pom.xml).
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class HlsMediaSource private constructor(
    private val item: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
) : CompositeMediaSource<Void?>() {

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = this
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = this
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, dataSourceFactory)
    }

    private var segments: MediaSource? = null
    private var error: IOException? = null

    override fun getMediaItem() = item

    // Runs on the player's playback thread, where a blocking read is allowed.
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        try {
            val builder = ConcatenatingMediaSource2.Builder()
                .setMediaSourceFactory(ProgressiveMediaSource.Factory(dataSourceFactory))
                .setMediaItem(item)
            for ((uri, durationMs) in mediaPlaylist(item.localConfiguration!!.uri.toString(), 0)) {
                builder.add(MediaItem.fromUri(uri), durationMs)
            }
            segments = builder.build().also { prepareChildSource(null, it) }
        } catch (e: IOException) {
            error = e
        } catch (e: IllegalArgumentException) { // a playlist with no segments
            error = IOException(e)
        }
    }

    override fun maybeThrowSourceInfoRefreshError() {
        error?.let { throw it }
        super.maybeThrowSourceInfoRefreshError()
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Void?, mediaSource: MediaSource, newTimeline: Timeline) =
        refreshSourceInfo(newTimeline)

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        segments!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) = segments!!.releasePeriod(mediaPeriod)

    override fun releaseSourceInternal() {
        super.releaseSourceInternal()
        segments = null
        error = null
    }

    /** The segments (URI, duration in ms) of the media playlist at [url], through a master playlist's first variant. */
    private fun mediaPlaylist(url: String, depth: Int): List<Pair<Uri, Long>> {
        val lines = read(url).lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (!lines.firstOrNull().orEmpty().startsWith("#EXTM3U")) throw IOException("not an HLS playlist: $url")
        val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        if (variant >= 0 && depth == 0) {
            val uri = lines.drop(variant + 1).firstOrNull { !it.startsWith("#") } ?: throw IOException("variant without URI: $url")
            return mediaPlaylist(UriUtil.resolve(url, uri), depth + 1)
        }
        val out = mutableListOf<Pair<Uri, Long>>()
        var durationMs = C.TIME_UNSET
        for (line in lines) {
            when {
                line.startsWith("#EXTINF:") ->
                    durationMs = ((line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0) * 1000).toLong()
                !line.startsWith("#") -> {
                    out += UriUtil.resolveToUri(url, line) to durationMs
                    durationMs = C.TIME_UNSET
                }
            }
        }
        return out
    }

    private fun read(url: String): String {
        val source = dataSourceFactory.createDataSource()
        try {
            source.open(DataSpec(Uri.parse(url)))
            return String(DataSourceUtil.readToEnd(source), Charsets.UTF_8)
        } finally {
            DataSourceUtil.closeQuietly(source)
        }
    }
}
