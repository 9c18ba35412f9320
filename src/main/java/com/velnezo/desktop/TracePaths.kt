package com.velnezo.desktop

import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.Polyline
import com.velnezo.core.Trace
import com.velnezo.desktop.platform.AwtImaging
import kotlin.math.min

/** Vectorize an image into bed-space path strokes, either as a [silhouette]
 *  or as outlines. Any failure, such as an image that can't be decoded,
 *  comes back as a [Result] failure. */
fun tracePaths(
    silhouette: Boolean,
    c: ItemContent.Image,
    item: JobItem,
): Result<List<Polyline>> = runCatching {
    if (silhouette) {
        val m = AwtImaging.alphaMask(c.data, 1200)
            ?: error("Couldn't read the image.")
        // The mask's own height-to-width ratio sets the aspect used on the bed.
        Trace.onBed(Trace.silhouette(m), m.height.toDouble() / m.width, item)
    } else {
        val (origW, origH) = AwtImaging.size(c.data)
            ?: error("Couldn't read the image.")
        // Downscale so the longer side is at most 1024 px; onBed places the
        // result using the image's aspect ratio.
        val k = min(1.0, 1024.0 / maxOf(origW, origH))
        // maxOf(1, …) keeps a very thin image at least one pixel per side; 4000x2000 gives k =
        // 0.256, so 1024x512.
        val w = maxOf(1, (origW * k).toInt())
        val h = maxOf(1, (origH * k).toInt())
        val argb = AwtImaging.argb(c.data, w, h)
            ?: error("Couldn't read the image.")
        // Aspect comes from the truncated w and h, so it can differ slightly from origH / origW.
        Trace.onBed(Trace.outlines(argb, w, h), h.toDouble() / w, item)
    }
}
