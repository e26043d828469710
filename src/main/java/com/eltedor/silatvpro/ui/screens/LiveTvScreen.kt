/*
 * Renders a focus-driven channel browser and a per-channel programme guide dialog.
 * ChannelListScreen decides which channels to show for the selected menu, draws the count and hint
 * lines, and passes a non-empty list to ChannelList. ChannelList draws one focusable row per
 * channel, showing its current programme, a guide button and a favourite star. The guide button
 * stores the channel in local state, which opens EpgScheduleDialog, and dismissing the dialog
 * clears that state. The dialog splits the channel's programmes into day tabs and lists each day
 * through EpgProgramRow; picking a programme or the watch button calls onSelect with the channel
 * and then closes.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.eltedor.silatvpro.data.AceStreamResolver
import com.eltedor.silatvpro.data.EpgRepository
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.EpgProgram
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.ui.components.AutoLogo
import com.eltedor.silatvpro.ui.components.EmptyState
import com.eltedor.silatvpro.ui.components.LoadingState
import com.eltedor.silatvpro.ui.components.TvActionButton
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.components.withStableKeys
import com.eltedor.silatvpro.ui.theme.Dimens
import com.eltedor.silatvpro.ui.theme.cardGradientTop
import com.eltedor.silatvpro.ui.theme.cardGradientBottom
import com.eltedor.silatvpro.ui.theme.darkOutlineSoft
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Used when a caller passes no controller; it reads and toggles the shared favourites repository.
 * It reads the repository's observable list, so a star redraws after a toggle.
 */
private val DefaultChannelFavoriteController = object : ChannelFavoriteController {
    // Channels are matched by url, so two Channel objects with the same url count as one
    // favourite; this scan runs for every visible row on each composition.
    override fun isFavorite(channel: Channel): Boolean = FavoritesRepository.favorites.any { it.url == channel.url }

    // Declared suspend because ChannelList launches it from its remembered coroutine scope.
    override suspend fun toggle(channel: Channel) {
        FavoritesRepository.toggle(channel)
    }
}

/**
 * The order of checks matters: loading returns before anything else is drawn, the count and hints
 * come next, and an empty list returns before ChannelList is composed.
 */
@Composable
fun ChannelListScreen(
    selectedMenu: MenuItem, filteredChannels: List<Channel>, epgPrograms: List<EpgProgram>,
    lang: Lang, loading: Boolean, onSelect: (Channel) -> Unit
) {
    // While loading, only the loading indicator is drawn; the return skips the count, the hints
    // and the list.
    if (loading) { LoadingState(); return }
    // Favourites are narrowed to the channels in filteredChannels, and the count shown below
    // is taken from the same list that is rendered.
    val shownChannels = if (selectedMenu == MenuItem.FAVORITES) {
        // The result keeps the repository's order and its Channel objects, not filteredChannels'
        // order; for example, favourites [A, B, C] with filtered [C, A] show [A, C].
        FavoritesRepository.favorites.filter { fav -> filteredChannels.any { it.url == fav.url } }
    } else filteredChannels
    // The count is drawn before the empty check, so "0" still appears above the empty state.
    Text("${t("channel_count", lang)}: ${shownChannels.size}")
    if (selectedMenu == MenuItem.ACESTREAM) {
        val context = LocalContext.current
        // Keyed on selectedMenu, so the engine check runs when the AceStream menu is entered
        // rather than on every recomposition; any exception from the check is treated as "not
        // installed" and shows the warning.
        val engineInstalled = remember(selectedMenu) { runCatching { AceStreamResolver.isEngineInstalled(context) }.getOrDefault(false) }
        if (!engineInstalled) {
            // The text is chosen inline, Turkish for Lang.TR and English for every other language,
            // instead of going through t().
            Text(if (lang == Lang.TR) "⚠ AceStream Engine bu cihazda kurulu değil. Kanal açtığınızda kurulum önerilir." else "⚠ AceStream Engine is not installed on this device. You will be offered to install it when you open a channel.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
    // The missing-guide hint appears only in the LIVE menu and only when no programmes are loaded
    // at all.
    if (selectedMenu == MenuItem.LIVE && epgPrograms.isEmpty()) {
        Text(
            text = t("no_epg_source_hint", lang),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )
    }
    Spacer(Modifier.height(10.dp))
    // AceStream gets its own empty message and every other menu gets the generic no-results state.
    if (shownChannels.isEmpty()) {
        if (selectedMenu == MenuItem.ACESTREAM) {
            EmptyState(
                icon = "▶",
                title = if (lang == Lang.TR) "AceStream kanalı yok" else "No AceStream channels",
                subtitle = if (lang == Lang.TR) "Bu bölüm hazır; henüz AceStream kanal listesi eklenmedi." else "This section is ready; no AceStream channel list has been added yet."
            )
        } else {
            EmptyState("📺", t("no_results", lang))
        }
        return
    }
    ChannelList(shownChannels, epgPrograms, lang, onSelect)
}

/**
 * A caller can keep the scroll position by passing listState, make focus return to the last
 * focused row with retainFocus, and replace favourite handling with favoriteController; null falls
 * back to the shared repository.
 */
@Composable
fun ChannelList(
    channels: List<Channel>,
    epgPrograms: List<EpgProgram>,
    lang: Lang,
    onSelect: (Channel) -> Unit,
    showTypeBadge: Boolean = false,
    listState: LazyListState? = null,
    retainFocus: Boolean = false,
    favoriteController: ChannelFavoriteController? = null
) {
    // A non-null value means the guide dialog is open for that channel; the row's guide button
    // sets it and the dialog's onDismiss clears it.
    var epgChannel by remember { mutableStateOf<Channel?>(null) }
    val scope = rememberCoroutineScope()
    val favoriteController = favoriteController ?: DefaultChannelFavoriteController
    // Remembered so the whole list shares one formatter; times use the device's default locale and
    // time zone.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Each pair's first element is the LazyColumn key derived from the url and the second is the
    // channel, so a row's remembered state follows its channel when the list reorders.
    val keyedChannels = remember(channels) { channels.withStableKeys { it.url } }
    // Both indexes are rebuilt only when epgPrograms changes, and resolveEpgKey consults both with
    // the channel's tvgId.
    val programsByChannelId = remember(epgPrograms) { EpgRepository.indexByTvgId(epgPrograms) }
    val programsByChannelName = remember(epgPrograms) {
        EpgRepository.buildChannelAliasIndex(epgPrograms)
    }
    // A locally remembered state is used when the caller passes none.
    val state = listState ?: rememberLazyListState()
    // focusRestorer sends focus back to the previously focused row when the list regains focus,
    // instead of to the first row.
    LazyColumn(modifier = if (retainFocus) Modifier.focusRestorer() else Modifier, state = state) {
        items(keyedChannels.size, key = { keyedChannels[it].first }) { i ->
            val ch = keyedChannels[i].second
            // This per-row flag drives tvFocusHighlight; because items are keyed, it stays with
            // its channel.
            var rowFocused by remember { mutableStateOf(false) }
            // The keys do not include the clock, so the current programme is computed once and
            // stays the same while the row is composed and these inputs are unchanged.
            val nowProgram = remember(ch.tvgId, epgPrograms, programsByChannelId, programsByChannelName) {
                val matchedKey = EpgRepository.resolveEpgKey(programsByChannelId, programsByChannelName, ch.tvgId)
                // todaysSchedule narrows the programmes to the matched key, currentInSchedule
                // picks the one that contains the current time, and a null result hides the
                // programme line.
                EpgRepository.currentInSchedule(
                    EpgRepository.todaysSchedule(epgPrograms, matchedKey),
                    System.currentTimeMillis()
                )
            }
            val rowShape = RoundedCornerShape(Dimens.radiusMd)
            // clip comes before the highlight and clickable so both stay inside the rounded shape;
            // the 3dp padding sits outside the row as spacing, and the 10dp padding sits inside
            // the clickable area.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(rowShape)
                    .onFocusChanged { rowFocused = it.isFocused }
                    .tvFocusHighlight(rowFocused, shape = rowShape)
                    .clickable { onSelect(ch) }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AutoLogo(name = ch.name, url = ch.logo, size = 46.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(ch.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (showTypeBadge) {
                        Text(channelTypeBadge(ch, lang), color = MaterialTheme.colorScheme.primary, fontSize = 10.sp)
                    }
                    if (nowProgram != null) {
                        Text(
                            "${timeFormat.format(Date(nowProgram.startMillis))} ${nowProgram.title}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Opening the guide only sets state; the dialog is composed below the list.
                TvActionButton(text = t("epg_schedule", lang), onClick = { epgChannel = ch })
                Spacer(Modifier.width(8.dp))
                // The toggle runs in a scope tied to this list's composition, so a pending toggle
                // is cancelled if the list leaves composition.
                TvActionButton(
                    text = if (favoriteController.isFavorite(ch)) "★" else "☆",
                    onClick = { scope.launch { favoriteController.toggle(ch) } }
                )
            }
        }
    }

    // The dialog is composed outside the LazyColumn, so at most one is shown, whichever row opened
    // it; its programme list is built the same way as the row's current-programme lookup.
    epgChannel?.let { ch ->
        val channelPrograms = remember(ch.tvgId, epgPrograms, programsByChannelId, programsByChannelName) {
            val matchedKey = EpgRepository.resolveEpgKey(programsByChannelId, programsByChannelName, ch.tvgId)
            EpgRepository.todaysSchedule(epgPrograms, matchedKey)
        }
        EpgScheduleDialog(
            channel = ch,
            programs = channelPrograms,
            lang = lang,
            onDismiss = { epgChannel = null },
            onSelect = onSelect
        )
    }
}

/**
 * The first matching branch wins: an AceStream series still reads "AceStream", and a non-live
 * channel with a seriesName, for example, is labelled as a series rather than a movie.
 */
internal fun channelTypeBadge(channel: Channel, lang: Lang): String = when {
    channel.isAceStream -> "AceStream"
    channel.seriesName != null -> t("type_series", lang)
    !channel.isLive -> t("type_movie", lang)
    else -> t("type_tv", lang)
}

/**
 * Shows a channel's guide with a current-programme card, day tabs, a scrollable list for the
 * selected day and watch and close buttons; the watch button takes focus when the dialog opens.
 */
@Composable
fun EpgScheduleDialog(
    channel: Channel,
    programs: List<EpgProgram>,
    lang: Lang,
    onDismiss: () -> Unit,
    onSelect: (Channel) -> Unit
) {
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val dayFormat = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()) }
    // now is read again on each recomposition, but guideDays and nowProgram are keyed only on
    // programs, so they keep the time of first composition, while row highlighting uses the fresh
    // value.
    val now = System.currentTimeMillis()
    val guideDays = remember(programs) { EpgRepository.guideDays(programs, now = now) }
    val currentDayStart = remember(now) { EpgRepository.startOfDayMillis(now) }
    // The selected day starts at the first guide day, or at the start of today if there are none,
    // and resets when programs changes; tabs match it by exact millisecond equality.
    var selectedDay by remember(programs) { mutableStateOf(guideDays.firstOrNull() ?: currentDayStart) }
    val schedule = remember(programs, selectedDay) { EpgRepository.programsOfDay(programs, selectedDay) }
    val nowProgram = remember(programs) { EpgRepository.currentInSchedule(programs, now) }
    val watchButtonFocus = remember { FocusRequester() }

    // Runs once when the dialog enters composition; runCatching covers a requestFocus call made
    // before the watch button's requester is attached.
    LaunchedEffect(Unit) {
        runCatching { watchButtonFocus.requestFocus() }
    }

    // Back or an outside tap calls onDismiss, which in ChannelList clears epgChannel and removes
    // the dialog.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .background(MaterialTheme.colorScheme.background, RoundedCornerShape(Dimens.radiusLg))
                .padding(20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AutoLogo(name = channel.name, url = channel.logo, size = 46.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(channel.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(t("epg_schedule", lang), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }

            if (nowProgram != null) {
                // progressPct is treated as a percentage from 0 to 100: 45 becomes a fill fraction
                // of 0.45 in the bar below.
                val progressPct = EpgRepository.progressPercent(nowProgram, now)
                val remMinutes = EpgRepository.remainingMinutes(nowProgram, now)
                val descText = nowProgram.desc
                Spacer(Modifier.height(14.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Dimens.radiusMd))
                        .background(Brush.verticalGradient(listOf(cardGradientTop, cardGradientBottom)))
                        .border(Dimens.hairline, darkOutlineSoft, RoundedCornerShape(Dimens.radiusMd))
                        .padding(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(Dimens.radiusSm))
                                .padding(horizontal = 7.dp, vertical = 2.dp)
                        ) {
                            Text(t("now_playing", lang), color = MaterialTheme.colorScheme.onPrimary, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp)
                        }
                        Spacer(Modifier.width(8.dp))
                        // Shows the programme's start–stop range, for example "20:00–21:30".
                        Text("${timeFormat.format(Date(nowProgram.startMillis))}–${timeFormat.format(Date(nowProgram.stopMillis))}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(nowProgram.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (!descText.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(descText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .weight(1f)
                                .height(6.dp)
                                .clip(RoundedCornerShape(Dimens.radiusPill))
                                .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.22f))
                        ) {
                            Box(
                                Modifier
                                    .fillMaxWidth(progressPct / 100f)
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(Dimens.radiusPill))
                                    .background(MaterialTheme.colorScheme.primary)
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // The percent sign comes before the number, as in "%45 · <remaining> 30
                        // <min>".
                        Text(
                            "%${progressPct} · ${t("epg_remaining", lang)} $remMinutes ${t("epg_min", lang)}",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // The tab row is hidden when there are no guide days, and the list below then shows
            // the initial selected day.
            if (guideDays.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    guideDays.forEach { day ->
                        val label = when {
                            day == currentDayStart -> t("epg_today", lang)
                            // Tomorrow is exactly one day length after today's start (86,400,000
                            // ms); any other day is formatted like "Mon 3 Jun" in the default
                            // locale.
                            day == currentDayStart + 24L * 60L * 60L * 1000L -> t("epg_tomorrow", lang)
                            else -> dayFormat.format(Date(day))
                        }
                        val isSel = day == selectedDay
                        EpgDayTab(label = label, isSelected = isSel, onClick = { selectedDay = day })
                        Spacer(Modifier.width(8.dp))
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            // weight(1f) inside the height-capped column lets the list take only the space left
            // over, so the header and the buttons stay visible.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (schedule.isEmpty()) {
                    Text(t("no_epg_data", lang), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                } else {
                    LazyColumn {
                        // Rows are keyed by start time, so each row's focus state stays with its
                        // programme when the day's list is rebuilt.
                        val scheduleKeyed = schedule.withStableKeys { program ->
                            "${program.startMillis}"
                        }
                        items(scheduleKeyed.size, key = { scheduleKeyed[it].first }) { idx ->
                            val program = scheduleKeyed[idx].second
                            EpgProgramRow(
                                program = program,
                                isNow = now >= program.startMillis && now < program.stopMillis,
                                timeFormat = timeFormat,
                                onClick = { onSelect(channel); onDismiss() }
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TvActionButton(
                    text = "▶  " + t("epg_watch", lang),
                    onClick = remember(onSelect, channel, onDismiss) { { onSelect(channel); onDismiss() } },
                    modifier =  Modifier.weight(1f),
                    focusRequester = watchButtonFocus,
                    primary = true
                )
                Spacer(Modifier.width(12.dp))
                TvActionButton(text = t("epg_close", lang), onClick = onDismiss, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun EpgDayTab(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // Focus is tracked apart from selection: a tab can be focused without being selected, and
    // either state makes the label bold.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusPill)
    val bg = if (isSelected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.32f)
    val fg = if (isSelected) MaterialTheme.colorScheme.onPrimary
        else MaterialTheme.colorScheme.onSurface
    Box(
        Modifier
            .clip(shape)
            .background(bg, shape)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape = shape, scale = 1.07f)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = fg,
            fontSize = 13.sp,
            fontWeight = if (isSelected || focused) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * A guide row with a fixed-width start time and a title; focus or being current changes its
 * weight, line count and description.
 */
@Composable
internal fun EpgProgramRow(
    program: EpgProgram,
    isNow: Boolean,
    timeFormat: SimpleDateFormat,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusSm)
    val desc = program.desc
    // The description appears when the row is focused or current, but the title grows to two lines
    // only on focus; a current unfocused row therefore shows a one-line title plus its
    // description.
    val wantsExpand = focused || isNow
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(shape)
            .background(if (isNow) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent, shape)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape = shape, scale = 1.05f)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            timeFormat.format(Date(program.startMillis)),
            modifier = Modifier.width(52.dp),
            color = if (isNow) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontWeight = if (isNow || focused) FontWeight.Bold else FontWeight.Normal
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                program.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = if (isNow || focused) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (focused) 2 else 1
            )
            if (wantsExpand && !desc.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
