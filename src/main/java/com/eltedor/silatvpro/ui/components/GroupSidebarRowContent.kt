/*
 * Draws one sidebar group row's leading visual and name inside the caller's RowScope. The leading
 * slot is chosen in priority order: a category icon on a white circle when showCategoryIcons is
 * set, otherwise the remote logo when one is given, otherwise nothing. The name reads the shared
 * focused state, so a focus change made elsewhere redraws it at a new size and weight.
 */
package com.eltedor.silatvpro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Content of a sidebar group button: a category icon or the group logo, followed by
// the group name, which grows and turns bold while the row is focused.
@Composable
internal fun RowScope.GroupSidebarRowContent(
    showCategoryIcons: Boolean,
    logo: String?,
    displayName: String,
    group: String,
    isAll: Boolean,
    focused: MutableState<Boolean>,
) {
    // Filling the width lets the weighted name below take all space left after the leading slot.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Category icons win: when enabled, any logo is ignored even if present.
        if (showCategoryIcons) {
            Box(
                modifier = Modifier.size(32.dp).background(Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon drawable is resolved from group and isAll; it is decorative, so it has
                // no content description.
                Image(
                    painter = painterResource(categoryIconRes(group, isAll)),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
            Spacer(Modifier.width(10.dp))
        } else if (!logo.isNullOrBlank()) {
            // Coil loads the logo asynchronously; this branch runs only for a non-blank logo, so a
            // null or blank one leaves neither image nor spacer.
            AsyncImage(
                model = logo,
                contentDescription = null,
                modifier = Modifier.size(20.dp).background(Color.White, CircleShape),
            )
            Spacer(Modifier.width(8.dp))
        }
        // Reading focused.value here redraws the name on focus change, for example from 13sp
        // normal to 15sp bold; weight(1f) makes long names wrap to two lines and end with an
        // ellipsis.
        Text(
            text = displayName,
            modifier = Modifier.weight(1f),
            fontSize = if (focused.value) 15.sp else 13.sp,
            fontWeight = if (focused.value) FontWeight.Bold else FontWeight.Normal,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
