/*
 * Supplies sidebar icons and the focusable sidebar entry. menuIcon maps every MenuItem to a
 * Material icon. FocusableSidebarButton draws an icon and title in a row whose background, text
 * colour and weight come from two inputs: whether the entry is the active screen, and whether it
 * holds focus, which it tracks itself.
 */
package com.eltedor.silatvpro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.ui.theme.AppearanceController
import com.eltedor.silatvpro.ui.theme.Dimens

val iconSearch: ImageVector get() = Icons.Filled.Search
/**
 * Without the JvmName, both iconSearch and IconSearch would compile to a getter named
 * getIconSearch and clash on the JVM.
 */
@get:JvmName("getIconSearchUpper")
val IconSearch: ImageVector get() = iconSearch
val iconClose: ImageVector get() = Icons.Filled.Close
val iconPower: ImageVector get() = Icons.Filled.PowerSettingsNew
val deleteIcon: ImageVector get() = Icons.Filled.Delete

/** Yan menü öğesinin simgesi. */
fun menuIcon(item: MenuItem): ImageVector = when (item) {
    // The when is used as an expression with no else branch, so it must cover every MenuItem. A
    // new entry fails to compile until it gets an icon here.
    MenuItem.HOME -> Icons.Filled.Home
    MenuItem.PLATFORMS -> Icons.Filled.Apps
    MenuItem.LIVE -> Icons.Filled.LiveTv
    MenuItem.SPORTS -> Icons.Filled.SportsSoccer
    MenuItem.MOVIES -> Icons.Filled.Movie
    MenuItem.SERIES -> Icons.Filled.Tv
    MenuItem.FAVORITES -> Icons.Filled.Favorite
    MenuItem.ACESTREAM -> Icons.Filled.PlayCircle
    MenuItem.MULTIVIEW -> Icons.Filled.GridView
    // The same vector that iconSearch returns.
    MenuItem.SEARCH -> Icons.Filled.Search
    MenuItem.NEW_ADDED -> Icons.Filled.NewReleases
    MenuItem.WORLD_TV -> Icons.Filled.Public
    MenuItem.LOCAL_MEDIA -> Icons.Filled.SdStorage
    MenuItem.EXTENSIONS -> Icons.Filled.Extension
    MenuItem.SETTINGS -> Icons.Filled.Settings
}

/**
 * Yan menü butonu: simge + başlık. The active entry takes the sidebar selection colour; a
 * focused one gets the sidebar glow colour behind it.
 */
@Composable
fun FocusableSidebarButton(
    title: String,
    isActive: Boolean,
    focusRequester: FocusRequester?,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // Updated by onFocusChanged, and it drives the glow, the focus ring and the bold title.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    // Active wins over focused: an active entry keeps the selection colour even with focus. Only
    // an inactive focused entry gets the glow, at 35% alpha.
    val background = when {
        isActive -> AppearanceController.sidebarSelectedColor()
        focused -> AppearanceController.sidebarGlowColor().copy(alpha = 0.35f)
        else -> Color.Transparent
    }
    // The content colour follows only the active state, so focus alone does not recolour the icon
    // and text.
    val content = if (isActive) AppearanceController.sidebarSelectedContentColor() else MaterialTheme.colorScheme.onBackground
    // The outer 2dp vertical padding comes first, so the gap between entries is neither
    // highlighted nor clickable. The focus requester is attached only when the caller passes one,
    // which lets the caller move focus to this entry. Clickable comes before the inner padding, so
    // the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape, Dimens.focusScaleRow)
            .background(background, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = Dimens.spaceMd, vertical = Dimens.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the title beside it already names the entry.
        Icon(icon, contentDescription = null, tint = content, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(Dimens.spaceMd))
        // Bold when focused or active, otherwise medium. It stays on one line and is cut with an
        // ellipsis.
        Text(
            title,
            color = content,
            fontSize = 15.sp,
            fontWeight = if (focused || isActive) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
