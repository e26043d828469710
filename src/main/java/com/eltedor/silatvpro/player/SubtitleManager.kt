/*
 * Lists the player's text tracks as labelled options and switches subtitles by rebuilding the
 * player's track selection parameters. Each Option keeps the track group and track index that
 * select later turns into an override. disable switches off the text track type, which isDisabled
 * reads. While that flag is set, options marks every entry as unselected.
 */
package com.eltedor.silatvpro.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

object SubtitleManager {

    /**
     * Ties a display label to the exact track group and track index that select uses.
     */
    data class Option(
        val label: String,
        val selected: Boolean,
        val group: Tracks.Group,
        val trackIndex: Int,
    )

    /** Altyazı parçası devre dışı bırakılmış mı? */
    fun isDisabled(player: ExoPlayer): Boolean =
        player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)

    fun options(player: ExoPlayer): List<Option> {
        val list = mutableListOf<Option>()
        val disabled = isDisabled(player)

        player.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_TEXT }
            .forEachIndexed { groupIdx, group ->
                for (i in 0 until group.length) {
                    val fmt = group.getTrackFormat(i)
                    // Falls back from the language name to the format label and then to a
                    // generated name. groupIdx counts only text groups, so the second track of the
                    // first text group becomes "Altyazı 0_1".
                    val label = fmt.language?.let { friendlyLanguageName(it) }
                        ?: fmt.label
                        ?: "Altyazı ${groupIdx}_$i"
                    // When text is disabled, every option reports unselected whatever the group
                    // itself says.
                    val selected = !disabled && group.isTrackSelected(i)
                    list.add(Option(label, selected, group, i))
                }
            }
        return list
    }

    fun select(player: ExoPlayer, option: Option) {
        try {
            val override = TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex)
            // Clearing the disabled flag undoes an earlier disable. setOverrideForType replaces
            // any existing override for text tracks.
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(override)
                .build()
        } catch (e: Exception) {
            // silently ignore
        }
    }

    /**
     * Only the text type is switched off, so an override from an earlier select stays in the
     * parameters. As in select, exceptions are swallowed.
     */
    fun disable(player: ExoPlayer) {
        try {
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        } catch (e: Exception) { /* silently ignore */ }
    }
}
