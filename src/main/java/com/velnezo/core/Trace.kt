package com.velnezo.core

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Traces the dark regions of a bitmap into closed polylines in unit
 * coordinates (x over 0..1, y scaled by the image width).
 */
object Trace {

    const val MAX_DIMENSION = 1024

    class Failure(message: String) : Exception(message)

    /**
     * A grey bitmap of light art on a mostly clear background, with the art
     * dark, or null when the image isn't that kind of art.
     */
    fun lightArtOnClear(argb: IntArray, w: Int, h: Int): GrayBitmap? {
        /**
         * Empty sizes, or a buffer shorter than w*h, are not treated as art.
         */
        if (w * h <= 0 || argb.size < w * h) return null
        var transparent = 0
        var art = 0.0
        var light = 0.0
        for (i in 0 until w * h) {
            val a = (argb[i] ushr 24 and 0xFF).toDouble()
            // Alpha below 24 counts as transparent and adds nothing to the lightness average.
            if (a < 24) { transparent++; continue }
            val l = lum(argb[i]) / 255
            art += a / 255
            // Clamped because the weighted sum for pure white can round slightly above 255.
            light += minOf(l, 1.0) * a / 255
        }
        /**
         * Needs more than 5% transparent pixels and an alpha-weighted mean lightness above 0.6; a
         * fully opaque image always returns null.
         */
        if (transparent <= 0.05 * (w * h) || art <= 0 || light / art <= 0.6) return null
        // Invert the alpha-weighted lightness so light art traces as the dark region.
        val out = ByteArray(w * h)
        for (i in 0 until w * h) {
            val a = (argb[i] ushr 24 and 0xFF)
            val premultipliedLightness = lum(argb[i]) * a / 255
            // Clear pixels come out as 255 and are never traced, while opaque white comes out as
            // 0.
            out[i] = (255 - premultipliedLightness.roundedHalfAwayFromZero()).coerceIn(0.0, 255.0).toInt().toByte()
        }
        return GrayBitmap(w, h, out)
    }

    /**
     * Outlines of the pixels darker than `threshold`.
     */
    fun outlines(image: GrayBitmap, detail: Double = 0.5, threshold: Int = 128): List<Polyline> {
        val region = BooleanArray(image.width * image.height) {
            (image.pixels[it].toInt() and 0xFF) < threshold
        }
        return contours(region, image.width, image.height, detail, outermostOnly = false)
    }

    /**
     * Outlines of ARGB art. Light art on a clear background traces the art
     * itself; anything else is flattened over white and adjusted first.
     */
    fun outlines(argb: IntArray, w: Int, h: Int, detail: Double = 0.5): List<Polyline> {
        lightArtOnClear(argb, w, h)?.let { return outlines(it, detail) }
        val knockout = GrayBitmap(
            w, h,
            ByteArray(w * h) { i ->
                val a = (argb[i] ushr 24) and 0xFF
                ((255.0 * (255 - a) + lum(argb[i]) * a) / 255).roundedHalfAwayFromZero()
                    .toInt().toByte()
            },
        )
        val grey = knockout.adjusted(ImageAdjustments())
        return outlines(grey, detail)
    }

    private fun lum(argb: Int): Double =
        0.299 * (argb shr 16 and 0xFF) + 0.587 * (argb shr 8 and 0xFF) + 0.114 * (argb and 0xFF)

    /**
     * Outlines of a mask's dark region. Without `holes` only the outermost
     * contours are kept.
     */
    fun silhouette(mask: GrayBitmap, holes: Boolean = false): List<Polyline> {
        val region = BooleanArray(mask.width * mask.height) {
            (mask.pixels[it].toInt() and 0xFF) < 128 // dark = visible object
        }
        return contours(region, mask.width, mask.height, detail = 0.2, outermostOnly = !holes)
    }

    fun contours(
        dark: BooleanArray, w: Int, h: Int, detail: Double, outermostOnly: Boolean,
    ): List<Polyline> {
        val loops = pixelLoops(dark, w, h)
        if (loops.isEmpty()) throw Failure("Couldn't find any shapes to trace in this image.")

        // Flip y upward.
        val toCanvas = loops.map { loop ->
            loop.map { (x, y) -> Point2(x / w, (h - y) / w) } // normalize by width: square pixels
        }

        // Containment depth via each loop's first vertex (even=outer, odd=hole).
        val shapes = toCanvas.map { Polyline(it, closed = true) }
        val depth = shapes.map { shape ->
            shapes.count { other -> other !== shape && GCodeGenerator.contains(other, shape.points[0]) }
        }

        // Measured in widths: 0.8 pixels for a 1000-pixel-wide image.
        val tolerance = 0.0008
        // Ranges from 0.00002 at detail 1 to 0.00042 at detail 0, in squared widths: 20 and 420
        // square pixels for a 1000-pixel-wide image.
        val minArea = 0.00002 + (1 - detail.coerceIn(0.0, 1.0)) * 0.0004

        val result = mutableListOf<Polyline>()
        for ((i, pts) in toCanvas.withIndex()) {
            if (outermostOnly && depth[i] > 0) continue // outermost contours only
            if (pts.size < 3) continue
            var simplified = simplify(pts, tolerance)
            val a = area(simplified)
            if (abs(a) < minArea) continue // drop specks
            // Outer shapes are made counter-clockwise (positive area with y up) and holes
            // clockwise, so the winding alternates with depth.
            val wantCCW = depth[i] % 2 == 0
            if (a > 0 != wantCCW) simplified = simplified.reversed()
            result.add(Polyline(simplified, closed = true))
        }
        // Every loop can still be dropped as a speck here, even when dark pixels were found.
        if (result.isEmpty()) throw Failure("Couldn't find any shapes to trace in this image.")
        return result
    }

    /**
     * Places unit-space outlines in the item's frame, then applies the item's
     * transform when it has one. `aspect` is height/width.
     */
    fun onBed(unit: List<Polyline>, aspect: Double, item: JobItem): List<Polyline> {
        val f = item.frame
        // A non-positive aspect is treated as square.
        val a = if (aspect > 0) aspect else 1.0
        val placed = unit.map { poly ->
            Polyline(poly.points.map { p -> Point2(
                f.x + p.x * f.width,
                f.y + (p.y / a) * f.height,
            ) }, poly.closed)
        }
        if (!item.isTransformed) return placed
        return placed.map { poly ->
            Polyline(poly.points.map { p -> item.transform(p) }, poly.closed)
        }
    }


    // MARK: - Pixel boundary loops

    /**
     * Follows the directed boundary edges of the dark pixels into closed
     * loops, taking the first right turn where several edges leave a corner.
     * Each loop returns as the midpoints of its consecutive corners.
     */
    private fun pixelLoops(dark: BooleanArray, w: Int, h: Int): List<List<Pair<Double, Double>>> {
        fun isDark(x: Int, y: Int): Boolean =
            x in 0 until w && y in 0 until h && dark[y * w + x]
        fun vertex(x: Int, y: Int): Int = y * (w + 1) + x
        fun addEdge(map: HashMap<Int, IntArray>, from: Int, to: Int) {
            map[from] = (map[from] ?: IntArray(0)) + to
        }

        val out = HashMap<Int, IntArray>() // vertex → successors, one per unit edge
        // Directed unit edges along each dark pixel's exposed sides,
        // with the dark side on the left in y-down coordinates.
        for (y in 0 until h) {
            for (x in 0 until w) {
                if (!dark[y * w + x]) continue
                if (!isDark(x, y - 1)) addEdge(out, vertex(x + 1, y), vertex(x, y)) // top
                if (!isDark(x - 1, y)) addEdge(out, vertex(x, y), vertex(x, y + 1)) // left
                if (!isDark(x, y + 1)) addEdge(out, vertex(x, y + 1), vertex(x + 1, y + 1)) // bottom
                if (!isDark(x + 1, y)) addEdge(out, vertex(x + 1, y + 1), vertex(x + 1, y)) // right
            }
        }

        val stride = w + 1
        val loops = mutableListOf<List<Pair<Double, Double>>>()
        val used = HashSet<Long>()
        fun rightTurn(prev: Int, cur: Int, options: IntArray): Int {
            val px = cur % stride - prev % stride
            val py = cur / stride - prev / stride
            for (n in options) {
                val nx = n % stride - cur % stride
                val ny = n / stride - cur / stride
                // A positive cross product in y-down coordinates is a clockwise, rightward turn;
                // when no successor turns right, the first listed one is taken.
                if (px * ny - py * nx > 0) return n // first right-turning continuation
            }
            return options[0]
        }
        for ((s, firstNeighbors) in out) {
            for (first in firstNeighbors) {
                if (used.contains(edgeKey(s, first))) continue
                val path = mutableListOf(s)
                var prev = s
                var cur = first
                used.add(edgeKey(s, first))
                while (cur != s) {
                    path.add(cur)
                    // A corner with no outgoing edge ends the path early.
                    val options = out[cur] ?: break
                    val next = if (options.size == 1) options[0] else rightTurn(prev, cur, options)
                    // Stops once the chosen edge has already been walked, so a path can never
                    // cycle forever.
                    if (!used.add(edgeKey(cur, next))) break
                    prev = cur
                    cur = next
                }
                if (path.size >= 3) {
                    // Corner midpoints cut off the staircase: a lone pixel with corners
                    // (1,0),(0,0),(0,1),(1,1) becomes the diamond (0.5,0),(0,0.5),(0.5,1),(1,0.5).
                    loops.add(path.indices.map { i ->
                        val a = path[i]
                        val b = path[(i + 1) % path.size]
                        ((a % stride + b % stride) / 2.0) to ((a / stride + b / stride) / 2.0)
                    })
                }
            }
        }
        return loops
    }

    /**
     * Each directed edge gets its own key because vertex indices are non-negative and below
     * Int.MAX_VALUE, so (a, b) and (b, a) never collide.
     */
    private fun edgeKey(a: Int, b: Int): Long = a.toLong() * Int.MAX_VALUE + b

    fun area(pts: List<Point2>): Double {
        var sum = 0.0
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % pts.size]
            sum += a.x * b.y - b.x * a.y
        }
        return sum / 2
    }

    // MARK: - Douglas-Peucker

    fun simplify(pts: List<Point2>, tolerance: Double): List<Point2> {
        if (pts.size <= 3) return pts
        val keep = BooleanArray(pts.size)
        keep[0] = true
        keep[pts.size - 1] = true
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.add(0 to pts.size - 1)
        while (stack.isNotEmpty()) {
            val (lo, hi) = stack.removeLast()
            // A span with no interior point has nothing to drop.
            if (hi - lo < 2) continue
            var farthest = lo; var farthestDist = 0.0
            for (i in lo + 1 until hi) {
                val d = dist(pts[i], pts[lo], pts[hi])
                if (d > farthestDist) { farthestDist = d; farthest = i }
            }
            if (farthestDist > tolerance) {
                keep[farthest] = true
                stack.add(lo to farthest); stack.add(farthest to hi)
            }
        }
        return pts.filterIndexed { i, _ -> keep[i] }
    }

    private fun dist(p: Point2, a: Point2, b: Point2): Double {
        val dx = b.x - a.x; val dy = b.y - a.y
        val len = hypot(dx, dy)
        // A zero-length chord falls back to the plain distance from its endpoint.
        if (len == 0.0) return hypot(p.x - a.x, p.y - a.y)
        return abs(dy * p.x - dx * p.y + b.x * a.y - b.y * a.x) / len
    }
}
