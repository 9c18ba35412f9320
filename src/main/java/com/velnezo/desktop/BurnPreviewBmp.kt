/*
 * Builds a dithered grayscale preview of an image item, one pixel per scan line of the layer.
 * Returns null when decoding fails.
 */
package com.velnezo.desktop

import com.velnezo.core.Dither
import com.velnezo.core.GrayBitmap
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.Layer
import com.velnezo.desktop.platform.AwtImaging

internal suspend fun burnPreviewBmp(layer: Layer, item: JobItem, c: ItemContent.Image): GrayBitmap? {
    // The interval is floored at 0.05 to avoid dividing by zero, and the grid is at least 1×1: a
    // width of 10 with interval 0.1 gives 100 columns.
    val cols = maxOf(1, (item.width / maxOf(0.05, layer.lineInterval)).toInt())
    val rows = maxOf(1, (item.height / maxOf(0.05, layer.lineInterval)).toInt())
    val bmp = AwtImaging.decodeAdjusted(c.data, cols, rows, c.adjustments) ?: return null
    // Threshold is clamped to 0..255 first.
    return Dither.apply(layer.dither, bmp, layer.threshold.coerceIn(0, 255))
}
