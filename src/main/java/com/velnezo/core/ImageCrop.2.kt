package com.velnezo.core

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
        com.velnezo.core.Polyline(
            poly.points.map { p -> Point2((p.x - r.minX) / r.width, (p.y - r.minY) / r.height) },
            poly.closed,
        )
    }
    return copy(x = centre.x - w / 2, y = centre.y - h / 2, width = w, height = h, clip = newClip)
}
