package com.eltedor.silatvpro.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/**
 * Player içinde aktif olan **ses (audio) izlerini listeler**, geçerli seçimi işaretler ve seçilen
 * dile **anlık** geçer.
 *
 * ExoPlayer, yayındaki tüm ses izlerini ([player.currentTracks]) görünür kılar; biz bunları
 * kullanıcıya gösterip seçtirir ve [TrackSelectionOverride] ile uygularız. Kaynak M3U'nun kendisi
 * değişmez.
 */
object AudioTrackManager {

    /** Kullanıcıya gösterilen seçenek. [group]+[trackIndex] uygulamak için kullanılır. */
    data class Option(
        val label: String,
        val selected: Boolean,
        val group: Tracks.Group,
        val trackIndex: Int,
    )

    /** Player'daki tüm ses izlerini düz liste olarak çıkar. */
    fun options(player: ExoPlayer): List<Option> {
        val out = mutableListOf<Option>()
        /**
         * Only audio groups are kept, so groupIdx counts audio groups alone: the first audio group
         * is 0 even when video groups come before it.
         */
        player.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_AUDIO }
            .forEachIndexed { groupIdx, group ->
                for (i in 0 until group.length) {
                    val fmt = group.getTrackFormat(i)
                    // Etiket önceliği: dil kodu → insan okur dil adı; yoksa format label'ı; yoksa genel.
                    val lang = fmt.language
                    // A language code wins over the format label. With neither, the label is built
                    // from indexes, e.g. "Ses 1_0" for the first track of the second audio group.
                    val label = lang?.let { friendlyLanguageName(it) }
                        ?: fmt.label ?: "Ses ${groupIdx}_$i"
                    out += Option(
                        label = label,
                        selected = group.isTrackSelected(i),
                        group = group,
                        trackIndex = i,
                    )
                }
            }
        return out
    }

    /** Seçilen sesi uygula (anlık geçer; ses türü için tek override). Hata olursa yok sayılır. */
    fun select(player: ExoPlayer, option: Option) {
        // Any exception is swallowed. If it happens before the assignment, the current selection
        // stays unchanged.
        try {
            // setOverrideForType replaces any earlier audio override rather than adding to it, so
            // exactly one audio track is pinned.
            val override = TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex)
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setOverrideForType(override)
                .build()
        } catch (e: Exception) {
        }
    }
}
