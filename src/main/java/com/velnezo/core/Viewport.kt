/*
 * Maps a viewBox rectangle onto a target area as an affine transform, following SVG
 * preserveAspectRatio alignment rules. viewBox validates the four numbers that transform expects
 * as vb.
 */
package com.velnezo.core

object Viewport {
    // Viewport alignment → a user→target affine: fit `vb` into (width, height).
    fun transform(vb: List<Double>, width: Double, height: Double, par: String?): Affine {
        val vx = vb[0]; val vy = vb[1]; val vw = vb[2]; val vh = vb[3]
        var sx = width / vw; var sy = height / vh; var ox = 0.0; var oy = 0.0
        // Removing "defer" leaves the alignment keyword first and the meet/slice choice second.
        val words = (par ?: "").splitNonEmpty { it == ' ' || it == ',' }
            .filter { it != "defer" }
        val align = words.firstOrNull() ?: "xMidYMid"; val slice = words.getOrNull(1) == "slice"
        if (align == "none") {
            // "none" keeps separate x and y scales, so the content stretches to fill the area.
            return Affine.translate(0.0, 0.0).times(Affine.scale(sx, sy)).times(Affine.translate(-vx, -vy))
        }
        // slice uses the larger scale to cover the area, meet the smaller to fit inside it; e.g.
        // 200x100 target, 100x100 viewBox gives sx 2, sy 1, meet picks 1, and xMid offsets by 50.
        sx = if (slice) greaterOf(sx, sy) else lesserOf(sx, sy); sy = sx
        if (align.contains("xMid")) ox = (width - vw * sx) / 2
        if (align.contains("xMax")) ox = width - vw * sx
        if (align.contains("YMid")) oy = (height - vh * sy) / 2
        if (align.contains("YMax")) oy = height - vh * sy
        return Affine.translate(ox, oy).times(Affine.scale(sx, sy)).times(Affine.translate(-vx, -vy))
    }

    // A well-formed, positive-area viewBox (four numbers, positive width and height), else null.
    fun viewBox(text: String?): List<Double>? {
        if (text == null) return null
        val nums = NumberScanner.numbers(text)
        // Requiring positive width and height keeps transform's divisions by vw and vh from
        // dividing by zero.
        return if (nums.size == 4 && nums[2] > 0 && nums[3] > 0) nums else null
    }
}
