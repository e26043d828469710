package com.eltedor.silatvpro.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.AutoLogo
import com.eltedor.silatvpro.ui.components.focusVioletStrong

/**
 * Kanal hızlı panelindeki bir satır: logo, kanal adı ve çalan kanal işareti.
 * Satıra dokunulunca onSelect(index) çağrılır.
 */
private class ChannelQuickPanelItem(
    private val items: List<Channel>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
    private val currentUrl: String,
) {
    /**
     * Draws the row for index i; i must be a valid index into items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ch = items[i]
        // Highlight follows the panel index and the play marker follows the url, so the two can
        // sit on different rows.
        val secili = i == selectedIndex
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(ch.url) {
                    // The tap handler restarts only when this row's url changes.
                    detectTapGestures(onTap = { onSelect(i) })
                }
                .background(if (secili) focusVioletStrong else Color.Transparent)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Kanal logosu.
            AutoLogo(ch.name, ch.logo, 30.dp)
            Spacer(Modifier.width(10.dp))
            // Weight gives the name the remaining width, so a long name is cut with an ellipsis
            // and the marker stays visible.
            Text(
                ch.name,
                modifier = Modifier.weight(1f),
                color = if (secili) Color.White else Color(0xFFDDDDDD),
                fontSize = 14.sp,
                fontWeight = if (secili) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Şu an çalan kanalı işaretle.
            if (ch.url == currentUrl) {
                // Shown only on an exact url match with the playing stream.
                Spacer(Modifier.width(6.dp))
                Text("▶", color = Color(0xFF7CFF9E), fontSize = 12.sp)
            }
        }
    }
}
