/*
 * Shows up to four live channels at once in a grid, each cell playing through its own player, with
 * sound coming only from the focused cell. The starting cells come from the saved cells if there
 * are any, otherwise from the filtered live channels. The cell list and the player list are both
 * remembered against that seed, and cells are only replaced in place, so index i refers to the
 * same slot in both. Focus changes in a cell flow up as an index that drives the volumes. The
 * picker overlay switches a slot's player to a new URL, replaces its channel and reports the whole
 * list through onCellsChanged.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.player.PlayerManager
import com.eltedor.silatvpro.ui.components.AutoLogo
import com.eltedor.silatvpro.ui.components.EmptyState

/** 1–4 canlı hücrelik TV multi-view ızgarası.
 *  Kayıtlı hücre yoksa kanal listesinden ilk 4 canlı kanal başlangıç olarak atanır; DPAD ile
 *  odaklanılan hücre sesli olur. OK → hücre tam ekran açılır, Menu → o hücrede kanal seçici açılır.
 *  Her hücre kendi ExoPlayer instance'ını açar.
 */
@Composable
fun MultiViewScreen(
    channels: List<Channel>,
    lang: Lang,
    savedCells: List<Channel> = emptyList(),
    onCellsChanged: (List<Channel>) -> Unit = {},
    onOpenFull: (Channel) -> Unit,
    onBack: () -> Unit,
) {
    // Only channels that are live and not AceStream are kept. The picker also reads this list, so
    // it never offers a filtered-out channel.
    val live = remember(channels) { channels.filter { it.isLive && !it.isAceStream } }
    // A non-empty saved list takes priority; otherwise the live list is used, and either one is
    // cut to four. Example: six saved cells give the first four, while no saved cells and two live
    // channels give two cells.
    val seed = remember(channels) {
        (savedCells.takeIf { it.isNotEmpty() } ?: live).take(4)
    }
    // With nothing to show, the screen returns before any player is created. It still registers a
    // back handler so Back leaves the screen.
    if (seed.isEmpty()) {
        androidx.activity.compose.BackHandler(onBack = onBack)
        EmptyState("🔲", t("multiview", lang), t("no_results", lang))
        return
    }
    val context = LocalContext.current
    // Hücre listesi state'te — kanal değişince yer değiştirilebilir
    val cells = remember(seed) { mutableStateListOf<Channel>().apply { addAll(seed) } }
    // Her hücre için ayrı ExoPlayer; açılamayan hücrede null kalır.
    val players = remember(seed) {
        // Each seed entry gets one slot, in the same order. If creating a player fails, that slot
        // stays null and the cell shows the logo instead. Every player starts muted, and the
        // volume effect below unmutes only the focused one.
        seed.map { ch ->
            runCatching {
                PlayerManager.create(context, ch.url).also {
                    it.volume = 0f
                    PlayerManager.start(it)
                }
            }.getOrNull()
        }
    }
    // Every non-null player is released when the screen leaves composition, or when a new seed
    // produces a new player list.
    DisposableEffect(players) {
        onDispose {
            players.forEach { it?.let(PlayerManager::release) }
        }
    }
    // Starts at 0, which matches the cell that receives initial focus below.
    var focusedIdx by remember(seed) { mutableStateOf(0) }
    // Runs again on every focus move. Example: focusedIdx = 2 with four players sets the volumes
    // to 0, 0, 1, 0. Null slots are skipped, and runCatching stops one failing player from
    // interrupting the loop.
    LaunchedEffect(focusedIdx, players) {
        players.forEachIndexed { i, p ->
            if (p != null) runCatching { p.volume = if (i == focusedIdx) 1f else 0f }
        }
    }
    // Kanal seçici açık mı? Hangi hücre için?
    var pickerIdx by remember(seed) { mutableStateOf<Int?>(null) }

    // Back closes the screen from the grid. The picker dialog handles Back itself through
    // dismissOnBackPress.
    BackHandler(onBack = onBack)
    // Only cell 0 is given this requester, so the grid opens with focus on the first cell.
    val gridFirstFocus = remember(seed) { FocusRequester() }
    // The effect runs after composition, once the requester is attached. runCatching keeps a
    // failed request from crashing the screen.
    LaunchedEffect(seed) {
        runCatching { gridFirstFocus.requestFocus() }
    }

    Column(Modifier.fillMaxSize().background(Color.Black).padding(6.dp)) {
        // 1 hücre → tam, 2 → yan yana, 3-4 → 2×2
        val cellCount = cells.size
        // One or two cells use a single row; three or four use two rows. Only a single cell uses
        // one column.
        val rows = if (cellCount <= 2) 1 else 2
        val cols = if (cellCount == 1) 1 else 2
        for (r in 0 until rows) {
            Row(Modifier.weight(1f).fillMaxWidth()) {
                for (c in 0 until cols) {
                    // Cells are numbered row by row. With two columns, r = 1 and c = 0 gives idx
                    // 2.
                    val idx = r * cols + c
                    if (idx >= cellCount) {
                        // Example: with three cells, idx 3 is empty. The weighted spacer keeps the
                        // third cell at half width instead of stretching it across the row.
                        Spacer(Modifier.weight(1f).fillMaxHeight())
                        continue
                    }
                    val ch = cells[idx]
                    val p = players[idx]
                    val isFocused = focusedIdx == idx
                    // onOpen reads cells[idx] when it is called, not when it is composed, so it
                    // opens whichever channel the slot holds after any pick.
                    MultiViewCell(
                        channel = ch,
                        player = p,
                        focused = isFocused,
                        lang = lang,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(4.dp),
                        focusRequester = if (idx == 0) gridFirstFocus else null,
                        onFocused = { focusedIdx = idx },
                        // OK: hücreyi tam ekran olarak aç
                        onOpen = { onOpenFull(cells[idx]) },
                        // Menu: kanal değiştir picker'ı
                        onRequestPicker = { pickerIdx = idx },
                    )
                }
            }
        }
    }

    // Kanal seçici overlay (per-cell)
    val picker = pickerIdx
    // The overlay exists only while pickerIdx holds a cell index. Closing or picking sets it back
    // to null.
    if (picker != null) {
        ChannelPickerOverlay(
            channels = live,
            lang = lang,
            onPick = { chosen ->
                // Hücrenin player'ında yeni kanala geç
                players.getOrNull(picker)?.let { runCatching { PlayerManager.switchTo(it, chosen.url) } }
                if (picker < cells.size) {
                    // Writing into the snapshot list recomposes that cell with the new name. The
                    // player was already switched above, so the slot keeps the same player
                    // instance.
                    cells[picker] = chosen
                }
                onCellsChanged(cells.toList())
                pickerIdx = null
            },
            onClose = { pickerIdx = null },
        )
    }
}

/**
 * Draws one cell: a focusable video area that handles OK and Menu, above a bar with the channel
 * name and a change button. Both focus targets call onFocused, so focusing either one moves the
 * sound to this cell.
 */
@Composable
private fun MultiViewCell(
    channel: Channel,
    player: ExoPlayer?,
    focused: Boolean,
    lang: Lang,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onOpen: () -> Unit,
    onRequestPicker: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
    // An unfocused cell gets a thin, translucent white border; a focused cell gets a 3dp border in
    // the primary color.
    val borderColor = if (focused) colors.primary else Color(0x33FFFFFF)
    Column(
        modifier = modifier
            .clip(shape)
            .background(Color(0xFF0A0B0E))
            .border(if (focused) 3.dp else 1.dp, borderColor, shape),
    ) {
        // The handler reacts only to KeyDown, so one press triggers once. Returning false for
        // every other key lets DPAD navigation carry on to neighbouring cells and the button.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { if (it.isFocused) onFocused() }
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    when (event.key) {
                        Key.Enter, Key.DirectionCenter, Key.NumPadEnter -> {
                            onOpen(); true
                        }
                        Key.Menu -> {
                            onRequestPicker(); true
                        }
                        else -> false
                    }
                }
                .focusable(),
            contentAlignment = Alignment.Center,
        ) {
            // When no player is available, the channel logo is shown in place of video.
            if (player != null) {
                // There is no update lambda, so the player is bound only when the view is created.
                // That works because a slot's player never changes while the seed stays the same.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            // The built-in controls are hidden because this box handles the keys.
                            useController = false
                            this.player = player
                            // FIT keeps the video's aspect ratio and letterboxes it inside the
                            // cell.
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                AutoLogo(channel.name, channel.logo, 56.dp)
            }
        }
        // Hücre alt bar — kanal adı + "Değiştir" butonu (klavye OK ile basılabilir)
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xB3000000))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes whatever width the button leaves and is cut to a single line. It
            // turns bold white while the cell is focused.
            Text(
                channel.name,
                Modifier.weight(1f),
                color = if (focused) Color.White else Color(0xFFB9BDC7),
                fontSize = 13.sp,
                fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            // "Değiştir" — klavye/D-pad/dokunma ile basılabilir
            var btnFocused by remember { mutableStateOf(false) }
            // OK keys, a click and a touch all open the picker for this cell. btnFocused belongs
            // to this button and only drives its colors.
            Box(
                Modifier
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                    .background(if (btnFocused) colors.primary else Color(0x33FFFFFF))
                    .onFocusChanged {
                        btnFocused = it.isFocused
                        // Focusing the button also moves the sound to this cell.
                        if (it.isFocused) onFocused()
                    }
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        if (event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.NumPadEnter) {
                            onRequestPicker(); true
                        } else false
                    }
                    .clickable { onRequestPicker() }
                    .focusable()
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                Text(
                    "≡ ${t("multiview_change", lang)}",
                    color = if (btnFocused) Color.White else colors.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Shows the channels in a dialog and puts focus on the first item when it opens. Choosing an item
 * calls onPick; Back or a tap outside calls onClose.
 */
@Composable
private fun ChannelPickerOverlay(
    channels: List<Channel>,
    lang: Lang,
    onPick: (Channel) -> Unit,
    onClose: () -> Unit,
) {
    val first = remember { FocusRequester() }
    // The Unit key makes this run once, when the overlay enters composition. runCatching covers a
    // request made before the first item is attached.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        // The panel takes 90% of the height and width, with its width capped at 520dp.
        Column(
            modifier = Modifier
                .fillMaxHeight(0.9f)
                .widthIn(max = 520.dp)
                .fillMaxWidth(0.9f)
                .background(
                    MaterialTheme.colorScheme.surface,
                    androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
                )
                .padding(16.dp),
        ) {
            Text(t("multiview_pick", lang), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            // Weight gives the list all the height under the title, so it scrolls inside the
            // dialog.
            LazyColumn(Modifier.weight(1f)) {
                // Lazy item keys must be unique, so the index is added to the URL.
                items(channels.size, key = { "${channels[it].url}#$it" }) { idx ->
                    val ch = channels[idx]
                    // Each item keeps its own focus flag, which sets its highlight color.
                    var focused by remember { mutableStateOf(false) }
                    Text(
                        ch.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (idx == 0) Modifier.focusRequester(first) else Modifier)
                            .onFocusChanged { focused = it.isFocused }
                            .onKeyEvent(remember(onPick, ch) { ChannelKeyHandler(onPick, ch) })
                            .focusable()
                            .clickable { onPick(ch) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (focused) MaterialTheme.colorScheme.primary else Color.White,
                    )
                }
            }
        }
    }
}
