package com.eltedor.silatvpro.ui.touch

/**
 * Pure focus-geometry math — no Compose. Every item keeps the SAME natural
 * draw size and only visually scales inside it, with capped growth.
 */
object TouchFocusGeometry {

    /**
     * Takes the smaller of the two per-axis factors, caps it at maxScale and keeps it at least 1.
     * E.g. w=200, h=100, 2px: min(1.02, 1.04) = 1.02.
     */
    fun scale(w: Float, h: Float, maxGrowPx: Float, maxScale: Float = 1.02f): Float {
        if (w <= 0f || h <= 0f) return 1f
        return minOf(maxScale, minOf(1f + 2f * maxGrowPx / w, 1f + 2f * maxGrowPx / h))
            .coerceAtLeast(1f)
    }

    /**
     * Local offset that the scaling maps onto the unscaled edge. E.g. w=100, s=1.02 gives about
     * 0.98.
     */
    fun insetX(w: Float, s: Float): Float = if (s <= 1f) 0f else w * (s - 1f) / (2f * s)
    fun insetY(h: Float, s: Float): Float = if (s <= 1f) 0f else h * (s - 1f) / (2f * s)

    /** Position of [x] after scaling by [s] about the centre of [size]. */
    fun visual(x: Float, size: Float, s: Float): Float = size / 2f + s * (x - size / 2f)
}
