/*
 * Builds and reshapes vector outlines as lists of Polyline: shaped text, rectangles, rounded
 * rectangles, ellipses and smoothed pen strokes. Styled text is either bent onto an arc by curved
 * or folded onto a centreline by along. along splits glyph edges into short pieces and places each
 * point by arc length, using a cumulative-length table and pointAlong. bounds, normalised and
 * place are the shared helpers for measuring, moving to the origin and fitting into a frame, and
 * the object keeps no state between calls.
 */
package com.velnezo.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// Shared shape builders.
object Shapes {

    // Styled text → polylines, honouring curve + on-path.
    fun styledText(shaper: TextShaper, text: String, fontName: String, size: Double, style: TextStyle): List<Polyline> {
        val path = style.onPath
        // Path layout results are shifted to the origin too, so both branches return outlines
        // whose bounds start at (0,0).
        if (path != null) return normalised(textAlongPath(shaper, text, fontName, style))
        return curved(shaper.outlines(text, fontName, size, style), style.curve)
    }

    // Lay `text` along the centreline `path.path`; `path.fontSize` sets only
    // the height. Glyph outlines are densified and each point is moved onto
    // the path, offset along the local normal. Path only — curve ignored.
    // Returns [] when there is no path.
    fun textAlongPath(shaper: TextShaper, text: String, fontName: String, style: TextStyle): List<Polyline> {
        val tp = style.onPath ?: return emptyList()
        // Text is laid as one run, so newlines become spaces, and empty text becomes a single
        // space before shaping.
        val line = text.replace("\n", " ").ifEmpty { " " }
        // Curve and path are cleared so the shaper is asked only for flat baseline glyphs, which
        // along then bends.
        val plain = style.copy(curve = 0.0, onPath = null)
        val glyphs = shaper.onBaseline(line, fontName, tp.fontSize, plain)
        // Cap height comes from an "H" at the path font size in the default style. along uses it
        // for the offset from the path, the tangent sampling distance and the split length.
        val cap = bounds(shaper.onBaseline("H", fontName, tp.fontSize, TextStyle())).height
        // null = decide the reading direction from the path itself.
        return along(glyphs, tp.path, tp.align, tp.side, cap, tp.reversed)
    }

    // True when an open path runs right-to-left, so text along it would read reversed.
    fun readsReversed(path: Polyline): Boolean =
        !path.closed && path.points.size >= 2 && path.points.first().x > path.points.last().x

    // Shared engine: fold baseline glyphs onto `path` (polyline). side 1 = right, 0 = centre, -1 = left.
    fun along(glyphs: List<Polyline>, path: Polyline, align: Double, side: Int,
              capHeight: Double, reversed: Boolean? = null): List<Polyline> {
        var pts = path.points
        if (pts.size < 2) return glyphs

        if (path.closed) {
            // Shoelace sum of the loop: the unit square (0,0),(1,0),(1,1),(0,1) gives a = 2, area
            // 1, so it is reversed; every closed path is therefore walked with non-positive signed
            // area.
            var a = 0.0
            for (i in pts.indices) {
                val p = pts[i]; val q = pts[(i + 1) % pts.size]
                a += p.x * q.y - q.x * p.y
            }
            if (a / 2 > 0) pts = pts.reversed()
            // Appending the start point makes the closing edge part of cum and total.
            if (pts.first() != pts.last()) pts = pts + pts[0]
        } else {
            // With no explicit choice, an open path that starts right of its end is flipped, the
            // same test as readsReversed.
            val rev = reversed ?: (pts[0].x > pts.last().x)
            if (rev) pts = pts.reversed()
        }

        // cum[i] is arc length from pts[0] to pts[i]; points (0,0),(3,4),(3,10) give 0, 5, 11 and
        // total 11.
        val cum = DoubleArray(pts.size)
        for (i in 1 until pts.size)
            cum[i] = cum[i - 1] + hypot(pts[i].x - pts[i - 1].x, pts[i].y - pts[i - 1].y)
        val total = cum.last()
        // A zero-length path leaves the glyphs where they are.
        if (total <= 0) return glyphs

        val gb = bounds(glyphs)
        val p0: Double
        // The run's right edge maxX is its length along the path.
        val w = if (gb.isNull) 0.0 else gb.maxX
        // For loops, the text centre goes to the path point nearest the bounding box's horizontal
        // centre at maxY, found by clamped projection onto each segment; align 0.5 keeps it there,
        // and other values shift by fractions of the perimeter.
        if (path.closed) {
            val box = bounds(listOf(Polyline(pts, true)))
            val cx = box.minX + box.width / 2
            val cy = box.maxY
            var bestD = Double.POSITIVE_INFINITY
            var bestS = 0.0
            for (i in 0 until pts.size - 1) {
                val a = pts[i]; val b = pts[i + 1]
                val dx = b.x - a.x; val dy = b.y - a.y
                val len2 = dx * dx + dy * dy
                val t = if (len2 > 0) (((cx - a.x) * dx + (cy - a.y) * dy) / len2).coerceIn(0.0, 1.0) else 0.0
                val d = hypot(a.x + dx * t - cx, a.y + dy * t - cy)
                if (d < bestD) { bestD = d; bestS = cum[i] + (cum[i + 1] - cum[i]) * t }
            }
            p0 = bestS - w / 2 + (align - 0.5) * total
        } else {
            // Open paths: align 0 starts at the path start and 1 ends flush at its end; total 100,
            // w 40, align 0.5 gives p0 = 30.
            p0 = align * (total - w)
        }

        // Baseline offset before moving along the normal; with cap 10, side 1 gives 0.8, side 0
        // gives -5 (centred) and side -1 gives -10.8.
        val lift = when {
            side > 0 -> capHeight * 0.08
            side == 0 -> -capHeight / 2
            else -> -capHeight * 1.08
        }
        // Half-distance for the finite-difference tangent, floored so a zero cap height still
        // samples two distinct points.
        val h = max(capHeight * 0.3, 0.01)
        // Longest allowed edge after splitting; cap 10 gives 0.4, so a 2-unit edge becomes 5
        // points.
        val maxEdge = max(capHeight / 25, 0.005)

        return glyphs.map { poly ->
            val gp = if (poly.closed && poly.points.size > 1) poly.points + poly.points[0] else poly.points
            val dense = mutableListOf<Point2>()
            for (i in 0 until gp.size - 1) {
                val a = gp[i]; val b = gp[i + 1]
                val dx = b.x - a.x; val dy = b.y - a.y
                // Each edge adds its start and interior points but not its end, which the next
                // edge supplies, so no point is doubled.
                val n = max(1, ceil(hypot(dx, dy) / maxEdge).toInt())
                for (k in 0 until n) {
                    val t = k.toDouble() / n
                    dense.add(Point2(a.x + dx * t, a.y + dy * t))
                }
            }
            // Open outlines need their final point added by hand; closed ones already end on their
            // start point.
            if (!poly.closed) gp.lastOrNull()?.let { dense.add(it) }
            val mapped = dense.map { g ->
                val s = p0 + g.x
                val ahead = pointAlong(path, total, pts, cum, s + h)
                val behind = pointAlong(path, total, pts, cum, s - h)
                var tx = ahead.x - behind.x; var ty = ahead.y - behind.y
                val len = max(hypot(tx, ty), 1e-9); tx /= len; ty /= len // unit tangent
                val px = pointAlong(path, total, pts, cum, s)
                val up = g.y + lift
                Point2(px.x - up * ty, px.y + up * tx)
            }
            Polyline(mapped, poly.closed)
        }
    }

    // Catmull–Rom spline through points; each segment tessellated between the
    // knots, so the curve passes through every point (open: end points repeated).
    // Non-uniform parameter (α=0.5, centripetal).
    fun penLine(points: List<Point2>, closed: Boolean, smooth: Boolean): Polyline {
        // Smoothing needs at least three points; otherwise the points are returned as given.
        if (!smooth || points.size < 3) return Polyline(points, closed)
        val n = points.size
        val out = mutableListOf<Point2>()
        val segs = if (closed) n else n - 1
        for (i in 0 until segs) {
            // Neighbours wrap for closed lines and clamp for open ones, so an open line's end
            // points act as their own outer neighbours.
            val p0 = penAt(closed, points, n, i - 1)
            val p1 = penAt(closed, points, n, i)
            val p2 = penAt(closed, points, n, i + 1)
            val p3 = penAt(closed, points, n, i + 2)
            val t0 = 0.0
            // Knot spacing is the square root of chord length, the centripetal choice.
            val t1 = t0 + penKnot(p0, p1)
            val t2 = t1 + penKnot(p1, p2)
            val t3 = t2 + penKnot(p2, p3)
            // Each segment gives 16 samples from p1 up to but not including p2. The next segment
            // starts at p2, so an open line of n points yields 16(n-1)+1 points.
            val steps = 16
            for (k in 0 until steps) {
                val t = t1 + (t2 - t1) * k / steps
                fun lerp(a: Point2, b: Point2, ta: Double, tb: Double, tt: Double): Point2 {
                    val u = (tt - ta) / (tb - ta)
                    return Point2(a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u)
                }
                // Three rounds of interpolation between knot times evaluate the spline point at t.
                val a1 = lerp(p0, p1, t0, t1, t); val a2 = lerp(p1, p2, t1, t2, t); val a3 = lerp(p2, p3, t2, t3, t)
                val b1 = lerp(a1, a2, t0, t2, t); val b2 = lerp(a2, a3, t1, t3, t)
                out.add(lerp(b1, b2, t1, t2, t))
            }
        }
        if (!closed) out.add(points[n - 1])
        return Polyline(out, closed)
    }

    /**
     * Double modulo maps -1 to n-1 for closed lines; open lines clamp to the ends.
     */
    private fun penAt(closed: Boolean, p: List<Point2>, n: Int, i: Int): Point2 =
        if (closed) p[((i % n) + n) % n] else p[i.coerceIn(0, n - 1)]

    /**
     * The 1e-4 floor keeps knot intervals non-zero when points coincide, so lerp never divides by
     * zero.
     */
    private fun penKnot(a: Point2, b: Point2): Double =
        max(sqrt(hypot(b.x - a.x, b.y - a.y)), 1e-4)

    fun curved(paths: List<Polyline>, degrees: Double): List<Polyline> {
        val b = bounds(paths)
        // Zero angle, no points or zero width returns the paths unchanged.
        if (degrees == 0.0 || b.isNull || b.width <= 0) return paths
        val w = b.width; val h = b.height; val minX = b.minX; val minY = b.minY
        var ang = min(abs(degrees), 360.0) * PI / 180
        // For negative angles, the angle is limited to w/(1.25h), so r is at least 1.25h and the
        // inner radius r - up stays at least h/4.
        if (degrees < 0) ang = min(ang, w / (h * 1.25))
        // The centre line keeps length w; w 100 at 90° gives r ≈ 63.7.
        val r = w / ang
        // Edges are split into pieces no longer than w/400 so straight lines follow the arc.
        val step = w / 400
        return normalised(paths.map { poly ->
            val pts = if (poly.closed && poly.points.size > 1) poly.points + poly.points[0] else poly.points
            val dense = mutableListOf<Point2>()
            for (i in 0 until pts.size - 1) {
                val a = pts[i]; val c = pts[i + 1]
                val dx = c.x - a.x; val dy = c.y - a.y
                val n = max(1, ceil(hypot(dx, dy) / step).toInt())
                for (k in 0 until n) {
                    val t = k.toDouble() / n
                    dense.add(Point2(a.x + dx * t, a.y + dy * t))
                }
            }
            if (!poly.closed) pts.lastOrNull()?.let { dense.add(it) }
            val mapped = dense.map { p ->
                val along = p.x - minX - w / 2
                val up = p.y - minY
                val phi = if (degrees > 0) PI / 2 - along / r else -PI / 2 + along / r
                val rad = if (degrees > 0) r + up else r - up
                val cy = if (degrees > 0) -r else r
                Point2(w / 2 + rad * cos(phi), cy + rad * sin(phi))
            }
            Polyline(mapped, poly.closed)
        })
    }

    // A rounded rectangle outline (closed polyline, 12 segments per corner).
    // The radius is clamped to half the shorter side; radius <= 0.001 gives
    // a plain rectangle.
    fun roundedRectangle(rect: Rect, radius: Double): Polyline {
        // Radius is clamped to 0..half the shorter side; a 10×4 rectangle with radius 5 gets r =
        // 2.
        val r = max(0.0, min(radius, minOf(rect.width / 2, rect.height / 2)))
        val x0 = rect.x; val y0 = rect.y
        val x1 = rect.x + rect.width; val y1 = rect.y + rect.height
        if (r <= 1e-3) return Polyline(listOf(Point2(x0, y0), Point2(x1, y0), Point2(x1, y1), Point2(x0, y1)), true)
        val steps = 12
        val pts = mutableListOf<Point2>()
        // quarter arcs, clockwise in y-down coords: TR → BR → BL → TL
        for ((cx, cy, start) in listOf(
            Triple(x1 - r, y0 + r, -90.0),
            Triple(x1 - r, y1 - r, 0.0),
            Triple(x0 + r, y1 - r, 90.0),
            Triple(x0 + r, y0 + r, 180.0),
        )) {
            // 0..steps is inclusive, giving 13 points per corner and 52 in all; the straight sides
            // are the chords between corners.
            for (k in 0..steps) {
                val a = (start + 90.0 * k / steps) * PI / 180
                pts.add(Point2(cx + r * cos(a), cy + r * sin(a)))
            }
        }
        return Polyline(pts, true)
    }

    /**
     * Axis-aligned rectangle with one corner at the origin.
     */
    fun rectangle(width: Double, height: Double): List<Polyline> =
        listOf(Polyline(listOf(Point2(0.0, 0.0), Point2(width, 0.0), Point2(width, height), Point2(0.0, height)), true))

    fun ellipse(width: Double, height: Double, segments: Int = 96): List<Polyline> {
        // Starts at (width, height/2) and goes round through `segments` points inside 0..width by
        // 0..height.
        val pts = (0 until segments).map { i ->
            val a = i.toDouble() / segments * 2 * PI
            Point2(width / 2 + cos(a) * width / 2, height / 2 + sin(a) * height / 2)
        }
        return listOf(Polyline(pts, true))
    }

    fun normalised(paths: List<Polyline>): List<Polyline> {
        // Shifts every point so the bounds' min corner is (0,0); empty input is returned
        // unchanged.
        val b = bounds(paths); if (b.isNull) return paths
        return paths.map { p -> Polyline(p.points.map { Point2(it.x - b.minX, it.y - b.minY) }, p.closed) }
    }

    fun bounds(paths: List<Polyline>): Rect {
        var r = Rect.NULL
        // Each point is joined as a zero-size Rect onto Rect.NULL, so input with no points leaves
        // Rect.NULL.
        for (p in paths) for (pt in p.points) r = r.union(Rect(pt.x, pt.y, 0.0, 0.0))
        return r
    }

    fun place(paths: List<Polyline>, frame: Rect): List<Polyline> {
        val b = bounds(paths); if (b.isNull) return emptyList()
        // x and y are scaled separately to fill the frame; an axis with zero extent keeps scale 1.
        val sx = if (b.width > 0) frame.width / b.width else 1.0
        val sy = if (b.height > 0) frame.height / b.height else 1.0
        return paths.map { p ->
            Polyline(p.points.map { pt ->
                Point2(frame.minX + (pt.x - b.minX) * sx, frame.minY + (pt.y - b.minY) * sy)
            }, p.closed)
        }
    }

    private fun pointAlong(path: Polyline, total: Double, pts: List<Point2>, cum: DoubleArray, s0: Double): Point2 {
        var s = s0
        // Closed paths wrap s into [0,total); open paths past either end extend the first or last
        // segment's line.
        if (path.closed) { s %= total; if (s < 0) s += total }
        if (s <= 0) {
            val p0 = pts[0]; val p1 = pts[1]; val l = cum[1]
            return Point2(p0.x + (p1.x - p0.x) * s / l, p0.y + (p1.y - p0.y) * s / l)
        }
        if (s >= total) {
            val p0 = pts[pts.size - 2]; val p1 = pts[pts.size - 1]; val l = total - cum[cum.size - 2]
            val t = 1 + (s - total) / l
            return Point2(p0.x + (p1.x - p0.x) * t, p0.y + (p1.y - p0.y) * t)
        }
        var lo = 0; var hi = cum.size - 1
        // Binary search for cum[lo] ≤ s < cum[hi]; s = 7 with cum 0,5,11 gives lo 1, hi 2, t =
        // 2/6.
        while (hi - lo > 1) { val mid = (lo + hi) / 2; if (cum[mid] <= s) lo = mid else hi = mid }
        val seg = cum[hi] - cum[lo]
        val t = if (seg > 0) (s - cum[lo]) / seg else 0.0
        val a = pts[lo]; val b = pts[hi]
        return Point2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
    }
}
