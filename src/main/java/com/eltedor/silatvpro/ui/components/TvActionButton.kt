package com.eltedor.silatvpro.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.eltedor.silatvpro.ui.theme.Dimens

/**
 * Uzaktan kumandayla odaklanan eylem butonu.
 * Callers spell some parameters two ways: [label] is [text], [isPrimary] is [primary], [selected]
 * is [active] and [focusReq] is [focusRequester]; each second name defaults to the first.
 * [primary] and [selected] fill the button with the primary colour, [transparent] leaves it
 * without a container until focused, [showCheck] puts a check mark in front while selected, and
 * [autoFocus] takes focus when the button first appears.
 */
@Composable
fun TvActionButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    focusRequester: FocusRequester? = null,
    autoFocus: Boolean = false,
    active: Boolean = false,
    shape: Shape = RoundedCornerShape(Dimens.radiusMd),
    transparent: Boolean = false,
    showCheck: Boolean = false,
    label: String = text,
    isPrimary: Boolean = primary,
    selected: Boolean = active,
    focusReq: FocusRequester? = focusRequester,
) {
    var focused by remember { mutableStateOf(false) }
    val ownRequester = remember { FocusRequester() }
    val requester = focusReq ?: if (autoFocus) ownRequester else null
    if (autoFocus && requester != null) {
        // requestFocus throws while the node is not attached yet.
        LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    }
    val colors = when {
        isPrimary || selected -> ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        )
        transparent && !focused -> ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
        else -> ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
    }
    Button(
        onClick = onClick,
        modifier = modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .heightIn(min = Dimens.actionButtonMinHeight)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape, Dimens.focusScaleButton),
        shape = shape,
        colors = colors,
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
    ) {
        Text(
            if (showCheck && selected) "✓ $label" else label,
            fontWeight = if (focused || isPrimary) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
