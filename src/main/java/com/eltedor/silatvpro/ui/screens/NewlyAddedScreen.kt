/*
 * Renders the list of recently added channels, or only an empty-state message when there are none.
 * Otherwise a tinted summary row sits above the shared channel list. The summary always shows the
 * channel count. It adds the last update's new-channel count only when a last-update value is
 * given, and the newest addition time only for a positive epoch-millisecond value. Taps pass
 * straight through to ChannelList via onSelect.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.EmptyState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "Yeni Eklenenler" sanal grubu.
 *
 * Yeni eklenen kanalları listeler.
 * Yeni kanal yoksa bilgilendirici bir boş durum gösterir.
 *
 * @param lastUpdate       Son güncelleme zamanı (null → hiç güncelleme yok)
 * @param lastNewCount     Son güncellemede eklenen yeni kanal sayısı
 * @param newestAddedAt    Bu gruptaki en yeni kanalın eklenme zamanı (epoch ms)
 */
@Composable
fun NewlyAddedScreen(
    channels: List<Channel>,
    lang: Lang,
    onSelect: (Channel) -> Unit,
    lastUpdate: String? = null,
    lastNewCount: Int = 0,
    newestAddedAt: Long? = null
) {
    if (channels.isEmpty()) {
        EmptyState(
            icon = "🆕",
            message = t("newly_added_empty", lang)
        )
        // The early return keeps the summary row and list from being composed for an empty list,
        // so EmptyState is the only content.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        // Özet kart
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    RoundedCornerShape(12.dp)
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start
        ) {
            SummaryItem(
                label = t("newly_added_count", lang),
                value = channels.size.toString()
            )
            // lastUpdate is never displayed; it only decides whether lastNewCount appears, so the
            // default count of 0 stays hidden when no update has happened.
            if (lastUpdate != null) {
                // Each optional item puts its spacer before itself, so gaps only ever separate
                // items and never trail the row.
                Spacer(Modifier.width(28.dp))
                SummaryItem(
                    label = t("new_in_last_update", lang),
                    value = lastNewCount.toString()
                )
            }
            // Zero or negative values count as absent, so the epoch origin is never shown as a
            // real date.
            if (newestAddedAt != null && newestAddedAt > 0L) {
                Spacer(Modifier.width(28.dp))
                val dateLabel = t("newest_added_at", lang)
                // The pattern is fixed while lang.code only sets the locale, and the device's
                // default time zone applies; a new formatter is built on every recomposition.
                val formatted = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag(lang.code))
                    .format(Date(newestAddedAt))
                SummaryItem(label = dateLabel, value = formatted)
            }
        }

        Spacer(Modifier.height(8.dp))

        // No programme data is passed, so the list shows channels without guide entries.
        ChannelList(
            channels = channels,
            epgPrograms = emptyList(),
            lang = lang,
            onSelect = onSelect
        )
    }
}

/**
 * Shows one summary entry as a small muted caption over a larger, semi-bold value in the primary
 * colour.
 */
@Composable
private fun SummaryItem(label: String, value: String) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
