/*
 * Renders one channel row of a lazy list as a composable object that is called with the item scope
 * and an index. It takes the channel at that index, resolves its EPG key and its current and next
 * programs, and caches these and the sub category with remember. Row focus is kept in local state.
 * The card sends a click to onSelect and a long click to a favorite toggle, and passes every
 * derived value to channelCardContent.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.eltedor.silatvpro.data.EpgRepository
import com.eltedor.silatvpro.engine.GroupEngine
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.EpgProgram
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.theme.Dimens

import java.text.SimpleDateFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor values stay fixed for the object's life, while the state for each row lives in
 * the remembered values inside invoke.
 */
private class ChannelListItemContent(
    private val items: List<Pair<String, Channel>>,
    private val epgIndex: Map<String, List<EpgProgram>>,
    private val epgAliases: Map<String, String>,
    private val lang: Lang,
    private val favoriteScope: CoroutineScope,
    private val favCtl: ChannelFavoriteController,
    private val onSelect: (Channel) -> Unit,
    private val timeFormat: SimpleDateFormat,
    private val epgPrograms: List<EpgProgram>,
    private val showTypeBadge: Boolean,
    private val scheduleChannel: MutableState<Channel?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Only the channel is used, and the string half of each pair is ignored. An index outside
        // items throws.
        val (_, channel) = items[index]
        // The key is recomputed only when tvgId or either map changes. Both program lookups below
        // are keyed on its result, so a changed alias remaps them too.
        val epgId = remember(channel.tvgId, epgIndex, epgAliases) {
            EpgRepository.resolveEpgKey(epgIndex, epgAliases, channel.tvgId)
        }
        // The program lookups are remembered against epgId and epgIndex only, so the passing of
        // time alone does not rerun them.
        val nowProgram = remember(epgId, epgIndex) {
            EpgRepository.currentProgram(epgIndex, epgId)
        }
        val nextProgram = remember(epgId, epgIndex) {
            EpgRepository.nextProgram(epgIndex, epgId)
        }
        // Kanalın alt kategorisi; dil değişince yeniden hesaplanır.
        val subCat = remember(channel.url, lang.ordinal) {
            GroupEngine.subCategory(channel, lang)
        }
        // Starts unfocused and changes only through focusListener. It drives both the highlight
        // and the focused flag that the card body receives.
        var channelRowFocused by remember { mutableStateOf(false) }
        val shape = RoundedCornerShape(Dimens.radiusMd)
        val cardColors = CardDefaults.cardColors(
            containerColor = Color.Transparent
        )

        // Satır bir bütün olarak vurgulanır: odakta hafif büyütme.
        val focusListener = remember { { state: FocusState -> channelRowFocused = state.isFocused } }
        // Padding comes before the focus listener and highlight, so the 1.04 scale highlight
        // covers the card inside the 4 by 5 dp margin. A long click launches favCtl.toggle as a
        // coroutine in favoriteScope instead of running it inside the click callback.
        Card(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 5.dp)
                .onFocusChanged(focusListener)
                .tvFocusHighlight(channelRowFocused, shape = shape, scale = 1.04f)
                .combinedClickable(
                    onLongClick = { favoriteScope.launch { favCtl.toggle(channel) } },
                    onClick = { onSelect(channel) }
                ),
            shape = shape, colors = cardColors
        ) {
            // The body gets the same shape and focus flag as the outer card, so its drawing
            // follows the row's highlight.
            channelCardContent(
                shape, focused = channelRowFocused, channel = channel, nowProgram = nowProgram, nextProgram = nextProgram,
                favoriteScope = favoriteScope, favCtl = favCtl, lang = lang, timeFormat = timeFormat, epgPrograms = epgPrograms,
                showTypeBadge = showTypeBadge, subCat = subCat, scheduleChannel = scheduleChannel
            )
        }
    }
}
