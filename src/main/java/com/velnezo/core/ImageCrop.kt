package com.velnezo.core

import kotlin.math.max
import kotlin.math.min

/** Pure crop helpers. */
object ImageCrop {
    /** A crop rect clamped to 0...1; falls back to the full image when it gets too small. */
    fun clamped(unit: Rect): Rect {
        // min/max puts swapped edges back in order before clamping to 0...1.
        val x0 = max(0.0, min(unit.minX, unit.maxX))
        val x1 = min(1.0, max(unit.minX, unit.maxX))
        val y0 = max(0.0, min(unit.minY, unit.maxY))
        val y1 = min(1.0, max(unit.minY, unit.maxY))
        // Spans of 0.001 or less, including crops wholly outside 0...1, reset to the full image.
        if (x1 - x0 <= 0.001 || y1 - y0 <= 0.001) return Rect(0.0, 0.0, 1.0, 1.0)
        return Rect(x0, y0, x1 - x0, y1 - y0)
    }
}
