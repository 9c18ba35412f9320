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

/**
 * Converts a crop rect [unit] expressed relative to the placement (unit space) into a new
 * placement whose rect + clip render only that portion of the source.
 */
fun JobItem.cropped(unit: Rect): JobItem {
    val r = ImageCrop.clamped(unit)
    val w = width * r.width
    val h = height * r.height
    // The crop centre goes through transform, and the new rect is placed around it.
    val centre = transform(Point2(x + r.midX * width, y + r.midY * height))
    // Clip points are rescaled into the crop's unit space, e.g. minX 0.25 and width 0.5 map x 0.25
    // to 0 and 0.75 to 1.
    val newClip = clip?.map { poly ->
        Polyline(
            poly.points.map { p -> Point2((p.x - r.minX) / r.width, (p.y - r.minY) / r.height) },
            poly.closed,
        )
    }
    return copy(x = centre.x - w / 2, y = centre.y - h / 2, width = w, height = h, clip = newClip)
}
