package com.eltedor.silatvpro.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer

import com.eltedor.silatvpro.ui.theme.AppearanceController
import com.eltedor.silatvpro.ui.theme.Dimens

/** Güçlü odak rengi — seçili vurguya göre değişir. */
val focusVioletStrong: Color get() = AppearanceController.strongFocusColor()

/** Colours of a focusable card; only the focused container colour is read. */
class FocusCardColors(val focusedContainerColor: Color)

val focusCardColors: FocusCardColors get() = FocusCardColors(focusedContainerColor = focusVioletStrong)

/**
 * TV odak vurgusu: odaklıyken öğe büyür ve odak renginde bir çerçeve alır.
 * [focusedScale] is the same value as [scale] under the name some callers use; with reduced
 * motion the size jumps instead of animating.
 */
fun Modifier.tvFocusHighlight(
    focused: Boolean,
    shape: Shape,
    scale: Float = Dimens.focusScaleRow,
    color: Color? = null,
    focusedScale: Float = scale,
): Modifier = composed {
    val animated by animateFloatAsState(
        targetValue = if (focused) focusedScale else 1f,
        animationSpec = if (AppearanceController.reducedMotion) snap() else tween(Dimens.focusAnimMs, easing = Dimens.focusEasing),
        label = "tvFocusScale",
    )
    val ring = if (focused) Modifier.border(Dimens.focusBorderWidth, color ?: AppearanceController.focusBorderColor(), shape) else Modifier
    graphicsLayer {
        scaleX = animated
        scaleY = animated
    }.then(ring)
}
