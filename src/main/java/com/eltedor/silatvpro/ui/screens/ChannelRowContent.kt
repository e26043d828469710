/*
 * Draws one channel card in Compose: logo, name, group line with optional type and sub-category
 * badges, the current EPG program with a progress bar and remaining time, the next program, and
 * buttons for the schedule and the favorite state. channelCardContent keeps the row's focus flag
 * in a remembered MutableState, builds a fresh ChannelRowContent on each composition and runs its
 * invoke inside the caller's ColumnScope. Data only flows from the parameters into the layout. The
 * only outward effects are writing this channel into scheduleChannel and launching favCtl.toggle
 * in favoriteScope. Focus changes the border, the logo size and the name's weight.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.eltedor.silatvpro.data.EpgRepository
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.EpgProgram
import com.eltedor.silatvpro.ui.components.AutoLogo
import com.eltedor.silatvpro.ui.theme.Dimens

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The card body of a channel row ([ChannelListItemContent]): [ChannelRowContent] with the row's
 * current focus.
 */
@Composable
internal fun ColumnScope.channelCardContent(
    shape: RoundedCornerShape, focused: Boolean, channel: Channel, nowProgram: EpgProgram?, nextProgram: EpgProgram?,
    favoriteScope: CoroutineScope, favCtl: ChannelFavoriteController, lang: Lang, timeFormat: SimpleDateFormat,
    epgPrograms: List<EpgProgram>, showTypeBadge: Boolean, subCat: String?, scheduleChannel: MutableState<Channel?>
) {
    // The state object survives recomposition, but the class instance below is rebuilt every time,
    // so focus reaches ChannelRowContent as a MutableState that its code reads through
    // focused.value.
    val focusedState = remember { mutableStateOf(focused) }
    // Reassigned on every composition so the remembered state always matches the focused argument
    // of this call rather than the value it had when it was first remembered.
    focusedState.value = focused
    val content = ChannelRowContent(shape, focusedState, channel, nowProgram, nextProgram, favoriteScope, favCtl, lang,
        timeFormat, epgPrograms, showTypeBadge, subCat, scheduleChannel)
    // invoke is a member extension on ColumnScope, so it needs two receivers: with supplies the
    // ChannelRowContent instance and the enclosing ColumnScope supplies the extension receiver.
    with(content) { invoke() }
}

/**
 * Holds one row's data and callbacks as private fields; nothing here changes them except
 * scheduleChannel, which is written on a tap, and focused, which is only read.
 */
internal class ChannelRowContent(
    private val rowShape: RoundedCornerShape,
    private val focused: MutableState<Boolean>,
    private val channel: Channel,
    private val nowPlaying: EpgProgram?,
    private val nextPlaying: EpgProgram?,
    private val favoriteScope: CoroutineScope,
    private val favCtl: ChannelFavoriteController,
    private val lang: Lang,
    private val timeFormat: SimpleDateFormat,
    private val epgPrograms: List<EpgProgram>,
    private val showTypeBadge: Boolean,
    private val subCategory: String?,
    private val scheduleChannel: MutableState<Channel?>
) {
    /**
     * Builds the whole row as one horizontal Row: logo, a weighted text column, then the optional
     * schedule button and the favorite button, all centred vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                // The card always has the vertical gradient clipped to rowShape; the hairline
                // border is drawn at alpha 0 while focused and at alpha 1 otherwise, so focus
                // removes the outline.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            androidx.compose.ui.graphics.Brush.verticalGradient(
                                listOf(com.eltedor.silatvpro.ui.theme.cardGradientTop, com.eltedor.silatvpro.ui.theme.cardGradientBottom)
                            ),
                            rowShape
                        )
                        .border(
                            Dimens.hairline,
                            com.eltedor.silatvpro.ui.theme.darkOutlineSoft.copy(alpha = if (focused.value) 0f else 1f),
                            rowShape
                        )
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Focus enlarges the logo from 54 dp to 60 dp, a 6 dp growth that the weighted
                    // column beside it gives up.
                    AutoLogo(channel.name, channel.logo, size = if (focused.value) 60.dp else 54.dp)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives this column whatever width is left after the logo, the
                    // spacers and the icon buttons, so long names and titles are cut with an
                    // ellipsis instead of pushing the buttons off the row.
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The AceStream mark, with its 6 dp gap, appears only for channels
                            // whose isAceStream flag is set, so the name sits flush left
                            // otherwise.
                            if (channel.isAceStream) {
                                androidx.compose.foundation.Image(
                                    painter = androidx.compose.ui.res.painterResource(com.eltedor.silatvpro.R.drawable.ic_acestream),
                                    contentDescription = "AceStream",
                                    modifier = Modifier.size(22.dp),
                                    contentScale = androidx.compose.ui.layout.ContentScale.Fit
                                )
                                Spacer(Modifier.width(6.dp))
                            }
                            // One line only; focus switches the weight from SemiBold to Bold.
                            Text(
                                channel.name,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = if (focused.value) FontWeight.Bold else FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Spacer(Modifier.height(2.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The type badge is controlled by the caller's showTypeBadge flag, and
                            // its label comes from channelTypeBadge with the current lang.
                            if (showTypeBadge) {
                                Box(
                                    Modifier
                                        .background(
                                            MaterialTheme.colorScheme.primary.copy(alpha = 0.2f),
                                            RoundedCornerShape(4.dp)
                                        )
                                        .padding(horizontal = 6.dp, vertical = 1.dp)
                                ) {
                                    Text(
                                        channelTypeBadge(channel, lang),
                                        color = MaterialTheme.colorScheme.primary,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Spacer(Modifier.width(6.dp))
                            }
                            // The group text keeps to one line with an ellipsis, while the
                            // sub-category text after it has no line limit.
                            Text(
                                channel.group,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Show the category / sub-directory badge right
                            // next to the group label.
                            if (subCategory != null) {
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    subCategory,
                                    fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                        // The whole program panel depends on nowPlaying alone, so a channel that
                        // has only a next program shows none of it.
                        if (nowPlaying != null) {
                            // Now-playing panel: "NOW PLAYING" tag + logo + time
                            // range + title, then a thin progress bar with %
                            // elapsed and the remaining-minutes readout.
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A filled primary tag with the localized now_playing text, drawn
                                // in onPrimary so it reads against the fill.
                                Box(
                                    modifier = Modifier
                                        .background(
                                            MaterialTheme.colorScheme.primary,
                                            RoundedCornerShape(Dimens.radiusSm)
                                        )
                                        .padding(horizontal = 6.dp, vertical = 1.dp)
                                ) {
                                    Text(
                                        t("now_playing", lang),
                                        color = MaterialTheme.colorScheme.onPrimary,
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.Black,
                                        letterSpacing = 0.5.sp
                                    )
                                }
                                Spacer(Modifier.width(6.dp))
                                // The program icon and its 4 dp gap are added only when iconUrl is
                                // neither null nor blank, so an empty URL never reaches
                                // AsyncImage.
                                if (nowPlaying.iconUrl.isNullOrBlank().not()) {
                                    AsyncImage(
                                        model = nowPlaying.iconUrl,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp)
                                    )
                                    Spacer(Modifier.width(4.dp))
                                }
                                // Start and stop times go through the shared timeFormat, joined by
                                // an en dash, with two spaces before the title; with an HH:mm
                                // format, a 20:00 to 21:30 program called News shows as
                                // 20:00–21:30  News.
                                Text(
                                    "${timeFormat.format(Date(nowPlaying.startMillis))}–${timeFormat.format(Date(nowPlaying.stopMillis))}  ${nowPlaying.title}",
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // pct is computed once and used by both the bar width and the
                                // text, so the two cannot disagree within one composition.
                                val pct = EpgRepository.progressPercent(nowPlaying)
                                // The track is a 5 dp pill that takes the row's free width through
                                // weight(1f), tinted onSurfaceVariant at 22 percent alpha.
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .height(5.dp)
                                        .clip(RoundedCornerShape(Dimens.radiusPill))
                                        .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.22f))
                                ) {
                                    // The fill covers pct / 100f of the track; for pct = 40 that
                                    // is fillMaxWidth(0.4f), so 40 percent of the track is drawn
                                    // in primary.
                                    Box(
                                        Modifier
                                            .fillMaxWidth(pct / 100f)
                                            .height(5.dp)
                                            .clip(RoundedCornerShape(Dimens.radiusPill))
                                            .background(MaterialTheme.colorScheme.primary)
                                    )
                                }
                                Spacer(Modifier.width(8.dp))
                                // The minute count comes from EpgRepository.remainingMinutes for
                                // the same program as the bar.
                                val remain = EpgRepository.remainingMinutes(nowPlaying)
                                // The percent sign comes before the number; with pct 40 and remain
                                // 35 the text is %40 · then the localized epg_remaining word, 35,
                                // and the localized epg_min word.
                                Text(
                                    "%$pct · ${t("epg_remaining", lang)} $remain ${t("epg_min", lang)}",
                                    color = MaterialTheme.colorScheme.primary,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // The next-program line only appears inside the now-playing branch and
                            // shows just its start time and title, for example the localized
                            // next_program label, a colon, 21:30 and the title.
                            if (nextPlaying != null) {
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    "${t("next_program", lang)}: ${timeFormat.format(Date(nextPlaying.startMillis))}  ${nextPlaying.title}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        } else if (channel.tvgId.isNotBlank() && epgPrograms.isNotEmpty()) {
                            // Reached only when there is no current program, the channel has a
                            // non-blank tvgId and the EPG list is not empty. The message therefore
                            // appears for a mapped channel with no matching entry, and nothing
                            // appears when the channel has no tvgId or no guide is loaded.
                            Spacer(Modifier.height(4.dp))
                            Text(
                                t("no_epg_data", lang),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // The 8 dp gap is placed even when the schedule button is absent, so the
                    // favorite star keeps the same distance from the text column.
                    Spacer(Modifier.width(8.dp))
                    // Schedule button — shown only when there is a current or next program.
                    if (nowPlaying != null || nextPlaying != null) {
                        // A tap only stores this channel in the shared scheduleChannel state;
                        // whatever observes that state decides what opens. The button also appears
                        // when only nextPlaying exists, although that case shows no program text.
                        IconButton(
                            onClick = { scheduleChannel.value = channel }
                        ) {
                            Icon(
                                Icons.AutoMirrored.Filled.List,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // The toggle runs in favoriteScope rather than in the click handler. The star
                    // only changes once the controller reports the new state and this row
                    // recomposes, not at the moment of the tap.
                    IconButton(
                        onClick = { favoriteScope.launch { favCtl.toggle(channel) } }
                    ) {
                        // Icon and tint both test isFavorite, so a filled star always carries the
                        // amber tint and an outline star the muted one.
                        Icon(
                            if (favCtl.isFavorite(channel)) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = null,
                            tint = if (favCtl.isFavorite(channel)) androidx.compose.ui.graphics.Color(0xFFFFC107) else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
    }
}
