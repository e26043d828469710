/*
 * Draws the touch navigation shell as either a bottom bar or a side rail; the caller picks which
 * one and passes the same destination list, current selection and language to it. Both share
 * DestinationIcon and destinationLabel, so an icon or label change shows up in both. Neither keeps
 * selection state: an item is highlighted by equality with `selected`, and taps are only reported
 * through onSelect. Each item has its own MutableInteractionSource, shared by the focus ring, the
 * hover modifier and the item, so all three react to the same focus, hover and press events.
 */
package com.eltedor.silatvpro.ui.touch

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.menuLabelText
import com.eltedor.silatvpro.ui.components.menuIcon

/**
 * Destination labels for the touch navigation shell. Reuses the shared menu i18n
 * keys (menuLabelText); destinations without a menu item fall back to the
 * generic "More" / "Daha Fazla" string.
 */
fun destinationLabel(d: TouchLayoutRules.Destination, lang: Lang): String =
    d.menu?.let { menuLabelText(it, lang) } ?: if (lang == Lang.TR) "Daha Fazla" else "More"

/**
 * Destinations with a menu entry show that entry's icon at 24dp, and all others show the hamburger
 * glyph. The icon's contentDescription is null because the item's label text already names the
 * destination.
 */
@Composable
private fun DestinationIcon(destination: TouchLayoutRules.Destination) {
    // The property is copied into a local so that the null check below smart-casts it to non-null
    // for menuIcon.
    val menu = destination.menu
    if (menu != null) {
        Icon(menuIcon(menu), contentDescription = null, modifier = Modifier.size(24.dp))
    } else {
        // "More" overflow affordance — a simple hamburger glyph.
        Text("\u2630", fontSize = 20.sp)
    }
}

/** Bottom-anchored NavigationBar for compact widths; each item gets a focus ring,
 *  hover handling and a 48dp minimum height. */
@Composable
fun TouchBottomBar(
    items: List<TouchLayoutRules.Destination>,
    selected: TouchLayoutRules.Destination,
    lang: Lang,
    onSelect: (TouchLayoutRules.Destination) -> Unit,
) {
    NavigationBar {
        // remember inside forEach is tied to the item's position in the composition. Item 0 keeps
        // the same interaction source across recompositions even when `selected` or `lang`
        // changes.
        items.forEach { destination ->
            val interaction = remember { MutableInteractionSource() }
            // If no entry in items equals selected, no item is highlighted, and duplicate entries
            // would all be highlighted together.
            NavigationBarItem(
                selected = destination == selected,
                onClick = { onSelect(destination) },
                icon = { DestinationIcon(destination) },
                label = {
                    Text(destinationLabel(destination, lang), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                modifier = Modifier
                    .touchFocusRing(interaction, RoundedCornerShape(16.dp))
                    .touchHover(interaction)
                    .heightIn(min = 48.dp),
                interactionSource = interaction,
            )
        }
    }
}

/** Side NavigationRail for wide widths. Items get a 48dp minimum height and a
 *  72dp minimum width so the label under the icon has room. */
@Composable
fun TouchRail(
    items: List<TouchLayoutRules.Destination>,
    selected: TouchLayoutRules.Destination,
    lang: Lang,
    onSelect: (TouchLayoutRules.Destination) -> Unit,
) {
    // fillMaxHeight makes the rail span the full height of its container whatever the number of
    // items.
    NavigationRail(modifier = Modifier.fillMaxHeight()) {
        // The 8dp top padding keeps the first item away from the rail's top edge.
        Column(modifier = Modifier.padding(top = 8.dp)) {
            items.forEach { destination ->
                val interaction = remember { MutableInteractionSource() }
                // Same item wiring as the bottom bar, plus a 72dp minimum width. The label is 12sp
                // here against 11sp in the bar and is cut to one line with an ellipsis.
                NavigationRailItem(
                    selected = destination == selected,
                    onClick = { onSelect(destination) },
                    icon = { DestinationIcon(destination) },
                    label = {
                        Text(destinationLabel(destination, lang), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    },
                    modifier = Modifier
                        .touchFocusRing(interaction, RoundedCornerShape(16.dp))
                        .touchHover(interaction)
                        .heightIn(min = 48.dp)
                        .widthIn(min = 72.dp),
                    interactionSource = interaction,
                )
            }
        }
    }
}
