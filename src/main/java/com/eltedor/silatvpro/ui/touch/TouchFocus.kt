package com.eltedor.silatvpro.ui.touch

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.eltedor.silatvpro.ui.theme.AppearanceController

/**
 * Focus indicator on the touch profile: a 2dp stroke in the theme's focus
 * border colour, faded in over 120ms. Focus AND hover both trigger it.
 *
 * The node scales up by at most FOCUS_MAX_GROW_DP per side without re-layout,
 * and the stroke is inset so it stays within the node's unscaled bounds.
 */
const val FOCUS_BORDER_DP = 2
const val FOCUS_MAX_GROW_DP = 1f   // desired growth per side
const val FOCUS_SCALE = 1.02f

@Composable
fun Modifier.touchClickable(
    shape: Shape = RoundedCornerShape(12.dp),
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    // One remembered source feeds the ring, hoverable and clickable, so focus and hover from
    // either of them reach the ring.
    val source = remember { MutableInteractionSource() }
    // The ring is applied first so its layer scale also covers the click indication.
    return this
        .touchFocusRing(source, shape)
        .hoverable(interactionSource = source, enabled = enabled)
        .clickable(
            interactionSource = source,
            indication = LocalIndication.current,
            enabled = enabled,
            onClick = onClick,
        )
}

/** Focus/hover ring for call sites that keep their own .clickable. */
@Composable
fun Modifier.touchFocusRing(
    source: MutableInteractionSource,
    shape: Shape = RoundedCornerShape(12.dp),
): Modifier {
    val focused by source.collectIsFocusedAsState()
    val hovered by source.collectIsHoveredAsState()
    val active = focused || hovered
    // Drives the scale only. The stroke is drawn at full colour as soon as active is true.
    val amount by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(durationMillis = 120),
        label = "touchFocus",
    )
    val borderColor = AppearanceController.focusBorderColor()
    val density = LocalDensity.current
    val borderPx = with(density) { FOCUS_BORDER_DP.dp.toPx() }
    val growthPx = with(density) { FOCUS_MAX_GROW_DP.dp.toPx() }

    return this
        .graphicsLayer {
            // current scale factor (eased to 1 when idle)
            val s = 1f + (TouchFocusGeometry.scale(size.width, size.height, growthPx) - 1f) * amount
            scaleX = s
            scaleY = s
        }
        .drawWithContent {
            // Content is drawn first so the ring sits over it.
            drawContent()
            if (active) {
                // Inset by the scale compensation plus half the stroke, so the
                // stroke's outer edge lands on the unscaled node edge.
                val s = 1f + (TouchFocusGeometry.scale(size.width, size.height, growthPx) - 1f) * amount
                // The stroke is centred on the path, so half its width is added to keep the outer
                // edge inside.
                val inset = borderPx / 2f
                val l = TouchFocusGeometry.insetX(size.width, s) + inset
                val t = TouchFocusGeometry.insetY(size.height, s) + inset
                // Clamped for nodes smaller than the combined insets.
                val w = (size.width - 2f * l).coerceAtLeast(0f)
                val h = (size.height - 2f * t).coerceAtLeast(0f)
                val outline = shape.createOutline(Size(w, h), layoutDirection, this)
                // The outline is built at the origin, so it is shifted to the inset corner.
                translate(left = l, top = t) {
                    drawOutline(
                        outline = outline,
                        color = borderColor,
                        style = Stroke(width = borderPx),
                    )
                }
            }
        }
}

/** Hover tracking only, without the focus ring. */
@Composable
fun Modifier.touchHover(source: MutableInteractionSource): Modifier =
    hoverable(interactionSource = source)
