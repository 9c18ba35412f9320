/*
 * Turns a polyline into a bezier path. It first drops consecutive points closer than 1e-6 and a
 * closing point that repeats the first. It then cuts the line into stretches at sharp turns and at
 * both ends of unusually long edges. Each stretch is fitted with cubic segments by least squares,
 * and a stretch is split recursively until every point lies within tolerance. The stretches are
 * then spliced into one node list, where each shared end keeps its incoming handle. Finally, nodes
 * that have both handles and do not lie on a corner are marked smooth.
 */
package com.velnezo.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min

/**
 * Fits polylines into editable cubic bezier paths.
 */
object VectorFit {
    fun path(line: Polyline, tolerance: Double = 0.03): VectorPath {
        val pts = ArrayList<Point2>(); line.points.forEach { if (pts.isEmpty() || VectorMath.dist(pts.last(), it) > 1e-6) pts += it }
        // A closed line is already implied to wrap, so a repeated start point would create a
        // zero-length closing edge.
        if (line.closed && pts.size > 1 && VectorMath.dist(pts.first(), pts.last()) <= 1e-6) pts.removeAt(pts.lastIndex)
        if (pts.size < 2) return VectorPath(pts.map { VectorNode(it) }, false)
        // Two points cannot be fitted, so they come back as plain nodes and keep the closed flag.
        if (pts.size < 3) return VectorPath(pts.map { VectorNode(it) }, line.closed)
        val n = pts.size; val corners = cornerIndices(pts, line.closed)
        val sides = HashSet<Int>()
        val longSteps = HashSet<Int>()

        // Steps longer than four times the median step mark long polygon
        // edges; both vertices joined by such an edge start a new stretch.
        if (n >= 8) {
            val steps = (0 until if (line.closed) n else n - 1).map { i -> VectorMath.dist(pts[i], pts[(i + 1) % n]) }
            // This is the upper median for an even count. With steps 1,1,1,1,1,1,1,10 the median
            // is sorted[4] = 1, so only the step of 10 exceeds 4 and is marked.
            val typical = steps.sorted()[steps.size / 2]
            steps.forEachIndexed { i, step ->
                if (step > typical * 4) {
                    longSteps += i
                    sides += i
                    sides += (i + 1) % n
                }
            }
        }
        var starts = (corners + sides).toSet().sorted()
        val cornerless = starts.isEmpty()
        // A closed line with no breaks gets four evenly spaced starts. For n = 10 these are 0, 2,
        // 5 and 7.
        if (line.closed && cornerless) starts = List(4) { it * n / 4 }
        // Open-line ends are never corners, so starts may be empty here; index 0 and n - 1 are
        // always added as the outer bounds.
        if (!line.closed) {
            if (starts.firstOrNull() != 0) starts = listOf(0) + starts
            if (starts.last() != n - 1) starts = starts + (n - 1)
        }
        // The closing pair uses starts.first() + n so that a..b still counts upward, and indices
        // are reduced with % n when points are read.
        var q = starts.zipWithNext(); if (line.closed) q = q + (starts.last() to starts.first() + n)
        val cornerSet = corners.toSet()
        val nodes = ArrayList<VectorNode>()
        for ((a, b) in q) {
            val run = (a..b).map { pts[it % n] }
            // An open line's ends have no neighbour beyond them, so their tangents are left free.
            val before = if (!line.closed && a == 0) null else pathTangent(cornerless, cornerSet, longSteps, pts, n, a % n, (a + n - 1) % n)
            val after = if (!line.closed && b == n - 1) null else pathTangent(cornerless, cornerSet, longSteps, pts, n, b % n, b % n)
            val fragment = fitted(run, tolerance, before, after)
            // Every fragment begins on the point the previous one ended on. The previous end node
            // is removed, and its incoming handle moves onto the fragment's first node, which
            // already holds the outgoing handle.
            if (nodes.isNotEmpty()) fragment[0] = fragment[0].copy(hIn = nodes.removeAt(nodes.lastIndex).hIn)
            nodes += fragment
        }
        // On a closed path the last node repeats the first point, so it is merged the same way.
        if (line.closed && nodes.size > 1) nodes[0] = nodes[0].copy(hIn = nodes.removeAt(nodes.lastIndex).hIn)
        val isCorner = corners.map { pts[it] }.toSet()
        // Corners are matched by coordinates, so any node at a corner's position is kept
        // non-smooth.
        for (i in nodes.indices) nodes[i] = nodes[i].copy(smooth = nodes[i].hIn != null && nodes[i].hOut != null && nodes[i].p !in isCorner)
        return VectorPath(nodes, line.closed)
    }

    fun paths(lines: List<Polyline>, tolerance: Double = 0.03): List<VectorPath> = lines.map { path(it, tolerance) }

    /**
     * Marks vertices whose direction changes by more than 30 degrees. A right-angle turn gives 90,
     * so it is a corner. A raw atan2 difference of 350 folds to 10, so it is not.
     */
    private fun cornerIndices(pts: List<Point2>, closed: Boolean): List<Int> {
        val n = pts.size; val threshold = 30.0
        return (0 until n).filter { i ->
            if (!closed && (i == 0 || i == n - 1)) return@filter false
            val a = pts[(i + n - 1) % n]; val b = pts[i]; val c = pts[(i + 1) % n]
            val t1 = atan2(b.y - a.y, b.x - a.x); val t2 = atan2(c.y - b.y, c.x - b.x)
            var d = abs(t2 - t1) * 180 / PI; if (d > 180) d = 360 - d
            d > threshold
        }
    }

    /**
     * A run whose every point lies within tolerance of the chord becomes one straight segment
     * without handles. Missing tangents default to the direction toward the adjacent point. The
     * end override is negated because the end tangent must point back into the curve.
     */
    private fun fitted(
        pts: List<Point2>,
        tolerance: Double,
        startOverride: Point2?,
        endOverride: Point2?,
    ): MutableList<VectorNode> {
        if (pts.size <= 2) return pts.map(::VectorNode).toMutableList()
        val a = pts.first(); val b = pts.last()
        if (pts.all { VectorMath.nearestOnLine(it, a, b).d <= tolerance }) return mutableListOf(VectorNode(a), VectorNode(b))
        val t1 = startOverride ?: unit(a, pts[1])
        val t2 = endOverride?.let { Point2(-it.x, -it.y) } ?: unit(b, pts[pts.size - 2])
        val out = ArrayList<VectorNode>()
        fit(pts, t1, t2, tolerance, 0, out)
        return out
    }

    // Unit vector from a to b, guarded against zero length.
    private fun unit(a: Point2, b: Point2) = (max(VectorMath.dist(a, b), 1e-12)).let { Point2((b.x - a.x) / it, (b.y - a.y) / it) }

    /**
     * Reparameterisation runs for at most three rounds, and only when the first error is within 16
     * times the tolerance. Beyond depth 24 the current curve is accepted whatever its error.
     */
    private fun fit(pts: List<Point2>, t1: Point2, t2: Point2, tolerance: Double, depth: Int, out: MutableList<VectorNode>) {
        val n = pts.size
        if (n == 2) {
            val d = VectorMath.dist(pts[0], pts[1]) / 3
            // With only two points, each handle sits a third of the chord along its tangent.
            append(pts[0], Point2(pts[0].x + t1.x * d, pts[0].y + t1.y * d), Point2(pts[1].x + t2.x * d, pts[1].y + t2.y * d), pts[1], out)
            return
        }
        var u = chordLengths(pts); var c = solve(pts, u, t1, t2)
        var (err, split) = maxError(pts, c, u)
        // `err <= tolerance` is false for NaN, so a NaN error is never
        // accepted as a finished fit.
        if (!(err <= tolerance) && err <= tolerance * 16) for (round in 0 until 3) {
            u = reparameterised(pts, u, c); c = solve(pts, u, t1, t2); val m = maxError(pts, c, u); err = m.first; split = m.second
            if (err <= tolerance) break
        }
        if (err <= tolerance || depth > 24) { append(pts[0], c.b, c.c, pts[n - 1], out); return }
        // The split point belongs to both halves, and coercion keeps each half at least two points
        // long.
        split = split.coerceIn(1, n - 2)
        // Both halves share this tangent, with opposite signs, so the curve stays continuous at
        // the split.
        val centre = unit(pts[max(0, split - 1)], pts[min(n - 1, split + 1)])
        fit(pts.subList(0, split + 1), t1, Point2(-centre.x, -centre.y), tolerance, depth + 1, out)
        fit(pts.subList(split, n), centre, t2, tolerance, depth + 1, out)
    }
    /**
     * The first call seeds the start node. Every call sets the outgoing handle on the current last
     * node and appends the end node with its incoming handle, so adjacent segments share nodes.
     */
    private fun append(a: Point2, b: Point2, c: Point2, d: Point2, out: MutableList<VectorNode>) {
        if (out.isEmpty()) out += VectorNode(a)
        out[out.lastIndex] = out.last().copy(hOut = b)
        out += VectorNode(d, c)
    }

    private data class Curve(val a: Point2, val b: Point2, val c: Point2, val d: Point2)

    /**
     * Gives cumulative length as a fraction of the total. Points (0,0), (3,0), (3,4) give 0, 3/7
     * and 1.
     */
    private fun chordLengths(pts: List<Point2>): List<Double> {
        val u = arrayListOf(0.0); for (i in 1 until pts.size) u += u[i - 1] + VectorMath.dist(pts[i - 1], pts[i])
        val total = max(u.last(), 1e-12); return u.map { it / total }
    }

    /**
     * Keeps both tangent directions fixed and solves the 2x2 normal equations for the handle
     * lengths alpha1 and alpha2 using Cramer's rule. A near-singular system, or a length below
     * 1e-6 of the chord (including a negative one), falls back to a third of the chord for both.
     */
    private fun solve(pts: List<Point2>, u: List<Double>, t1: Point2, t2: Point2): Curve {
        val a = pts[0]; val d = pts.last()
        var c00 = 0.0; var c01 = 0.0; var c11 = 0.0; var x0 = 0.0; var x1 = 0.0
        u.forEachIndexed { i, t ->
            val o = 1 - t; val b0 = o * o * o; val b1 = 3 * o * o * t; val b2 = 3 * o * t * t; val b3 = t * t * t
            val a1 = Point2(t1.x * b1, t1.y * b1); val a2 = Point2(t2.x * b2, t2.y * b2)
            c00 += a1.x * a1.x + a1.y * a1.y
            c01 += a1.x * a2.x + a1.y * a2.y
            c11 += a2.x * a2.x + a2.y * a2.y
            val rx = pts[i].x - (a.x * (b0 + b1) + d.x * (b2 + b3))
            val ry = pts[i].y - (a.y * (b0 + b1) + d.y * (b2 + b3))
            x0 += a1.x * rx + a1.y * ry; x1 += a2.x * rx + a2.y * ry
        }
        val det = c00 * c11 - c01 * c01; val chord = VectorMath.dist(a, d)
        var alpha1 = if (abs(det) > 1e-12) (x0 * c11 - x1 * c01) / det else 0.0
        var alpha2 = if (abs(det) > 1e-12) (c00 * x1 - c01 * x0) / det else 0.0
        if (alpha1 < 1e-6 * chord || alpha2 < 1e-6 * chord) { alpha1 = chord / 3; alpha2 = chord / 3 }
        return Curve(a, Point2(a.x + t1.x * alpha1, a.y + t1.y * alpha1), Point2(d.x + t2.x * alpha2, d.y + t2.y * alpha2), d)
    }

    /**
     * Returns the largest point-to-curve distance and its index. If every distance is zero, the
     * middle index is returned.
     */
    private fun maxError(pts: List<Point2>, c: Curve, u: List<Double>): Pair<Double, Int> {
        var worst = 0.0; var at = pts.size / 2
        pts.indices.forEach { i ->
            val d = VectorMath.dist(pts[i], VectorMath.bezier(c.a, c.b, c.c, c.d, u[i]))
            if (d > worst) { worst = d; at = i }
        }
        return worst to at
    }

    /**
     * Takes one Newton step per point toward the parameter that minimises squared distance to the
     * curve, clamped to [0, 1]. If the denominator is near zero, the parameter is left unchanged.
     */
    private fun reparameterised(pts: List<Point2>, u: List<Double>, c: Curve) = u.indices.map { i ->
        val t = u[i]; val q = VectorMath.bezier(c.a, c.b, c.c, c.d, t)
        val q1 = firstDerivative(c, t)
        val q2 = secondDerivative(c, t)
        val rx = q.x - pts[i].x
        val ry = q.y - pts[i].y
        val den = q1.x * q1.x + q1.y * q1.y + rx * q2.x + ry * q2.y
        if (abs(den) < 1e-12) t
        else (t - (rx * q1.x + ry * q1.y) / den).coerceIn(0.0, 1.0)
    }

    /**
     * This is the central-difference direction from the previous vertex to the next, wrapping
     * around the ends.
     */
    private fun pathThrough(pts: List<Point2>, n: Int, i: Int) = unit(pts[(i + n - 1) % n], pts[(i + 1) % n])
    // Without corners the tangent runs through both neighbours. Otherwise a
    // non-corner vertex beside a long step takes that step's direction, and
    // every other end is left free (null).
    private fun pathTangent(
        cornerless: Boolean, corners: Set<Int>, longSteps: Set<Int>,
        pts: List<Point2>, n: Int, i: Int, sideStep: Int,
    ) = if (cornerless) pathThrough(pts, n, i)
    else if (i !in corners && sideStep in longSteps) unit(pts[sideStep], pts[(sideStep + 1) % n]) else null

    /**
     * This is the derivative of the cubic bezier, built from its three control-point differences.
     */
    private fun firstDerivative(c: Curve, t: Double): Point2 {
        val o = 1 - t
        val d1x = 3 * o * o * (c.b.x - c.a.x) + 6 * o * t * (c.c.x - c.b.x) +
            3 * t * t * (c.d.x - c.c.x)
        val d1y = 3 * o * o * (c.b.y - c.a.y) + 6 * o * t * (c.c.y - c.b.y) +
            3 * t * t * (c.d.y - c.c.y)
        return Point2(d1x, d1y)
    }

    /**
     * This is the second derivative, which is linear in t between the two second differences.
     */
    private fun secondDerivative(c: Curve, t: Double): Point2 {
        val o = 1 - t
        val d2x = 6 * o * (c.c.x - 2 * c.b.x + c.a.x) +
            6 * t * (c.d.x - 2 * c.c.x + c.b.x)
        val d2y = 6 * o * (c.c.y - 2 * c.b.y + c.a.y) +
            6 * t * (c.d.y - 2 * c.c.y + c.b.y)
        return Point2(d2x, d2y)
    }
}
