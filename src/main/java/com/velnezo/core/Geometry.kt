/*
 * Prepares path geometry for burning and trims point counts. breakApart ranks closed loops by how
 * many other loops contain their first vertex, pairs each even-depth shell with the odd-depth
 * loops directly inside it, adds each open path as a piece of its own, then orders the pieces into
 * rows by their bounds. simplify runs the recursive simplifyDp on each path, cutting closed loops
 * in two first so each half has distinct ends. roundedHalfAwayFromZero is the rounding that the
 * formatting, image and power code in this package share.
 */
package com.velnezo.core

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.truncate

/** Rounds half away from zero, like C `round`; NaN and infinities pass through unchanged. */
fun Double.roundedHalfAwayFromZero(): Double {
    if (this.isNaN() || this.isInfinite()) return this
    // Truncation moves toward zero, so the size of the fraction decides, and signum steps one
    // further out for either sign.
    val t = truncate(this)
    // e.g. 2.5 -> 3, -2.5 -> -3, 2.4 -> 2.
    return if (Math.abs(this - t) >= 0.5) t + Math.signum(this) else t
}

/** Split into discrete, separately-burnable pieces (islands with their holes, plus open paths). */
fun Shapes.breakApart(paths: List<Polyline>): List<List<Polyline>> {
    // Closed loops need at least 3 points and open paths at least 2; shorter ones are dropped.
    val closed = paths.filter { it.closed && it.points.size >= 3 }

    // Depth counts the other loops containing this loop's first vertex; even depth is a shell, odd
    // is a hole.
    val depth = closed.map { loop ->
        closed.count { other -> other !== loop && GCodeGenerator.contains(other, loop.points[0]) }
    }

    // Each piece lists its shell first, then its holes; an open path is a piece of one.
    val pieces = mutableListOf<List<Polyline>>()
    for ((i, loop) in closed.withIndex()) {
        // Holes are emitted only inside their shell's piece, never on their own.
        if (depth[i] % 2 != 0) continue
        // Only direct holes: one level deeper and inside this shell.
        val holes = closed.filterIndexed { j, h ->
            depth[j] == depth[i] + 1 && GCodeGenerator.contains(loop, h.points[0])
        }
        pieces += listOf(loop) + holes
    }

    for (open in paths.filter { !it.closed && it.points.size >= 2 }) {
        pieces += listOf(open)
    }

    // Top-to-bottom, then left-to-right (Y-up: top = largest maxY; tie -> smallest minX).
    // A row starts at the highest top not yet placed; pieces whose tops are within 0.5 of it count as
    // that row and are then ordered by minX.
    val boxes = pieces.map { bounds(it) }
    val byTop = pieces.indices.sortedByDescending { boxes[it].maxY }
    val rowOf = IntArray(pieces.size)
    // Starting at infinity makes the first piece open row 0. Rows are measured from their first
    // top, not from the previous piece: tops 100, 99.7 and 99.3 give rows 0, 0 and 1.
    var rowTop = Double.POSITIVE_INFINITY
    var row = -1
    for (i in byTop) {
        if (rowTop - boxes[i].maxY > 0.5) { rowTop = boxes[i].maxY; row++ }
        rowOf[i] = row
    }
    return byTop.sortedWith(compareBy({ rowOf[it] }, { boxes[it].minX })).map { pieces[it] }
}

/**
 * Simplifies paths with Ramer–Douglas–Peucker. Open polylines are simplified between their
 * endpoints; a closed loop is split at the vertex farthest from its first point and each half is
 * simplified. Paths with <= 3 vertices are returned unchanged.
 */
fun Shapes.simplify(paths: List<Polyline>, tolerance: Double): List<Polyline> = paths.map { line ->
    if (line.points.size <= 3) return@map line
    if (line.closed) {
        val pts = line.points
        var far = 0
        var best = 0.0
        for (i in pts.indices) {
            val d = hypot(pts[i].x - pts[0].x, pts[i].y - pts[0].y)
            // Strict comparison keeps the first farthest vertex on ties; far stays 0 only if every
            // point coincides with the start.
            if (best.compareTo(d) < 0) { best = d; far = i }
        }
        // Each half drops its last point because it begins the next half; the second half closes
        // back to pts[0].
        var out = (simplifyDp(tolerance, pts.subList(0, far + 1)).dropLast(1)
            + simplifyDp(tolerance, pts.subList(far, pts.size) + pts[0]).dropLast(1))
        // Falls back to the original points if simplification leaves fewer than 3.
        if (out.size < 3) out = pts
        Polyline(out, closed = true)
    } else {
        // An open path is simplified in one pass, so both of its ends survive.
        Polyline(simplifyDp(tolerance, line.points), closed = false)
    }
}

/**
 * Keeps points of pts in their order, and the result always starts with pts' first point and ends
 * with its last, which the closed-loop halves rely on when they drop one shared point.
 */
private fun simplifyDp(tolerance: Double, pts: List<Point2>): List<Point2> {
    if (pts.size <= 2) return pts
    val a = pts.first()
    val b = pts.last()
    val dx = b.x - a.x
    val dy = b.y - a.y
    val len = hypot(dx, dy)
    var worst = 0.0
    var at = 0
    for (i in 1 until pts.size - 1) {
        val p = pts[i]
        // With coincident endpoints, distance to a replaces the undefined line distance.
        val d = if (len < 1e-12) hypot(p.x - a.x, p.y - a.y)
        else abs(dy * p.x - dx * p.y + b.x * a.y - b.y * a.x) / len
        // Strict comparison makes the earliest point among equal distances the split.
        if (d > worst) { worst = d; at = i }
    }
    // The split point ends the left half and starts the right, so the left copy is dropped.
    return if (worst <= tolerance) listOf(a, b)
    else simplifyDp(tolerance, pts.subList(0, at + 1)).dropLast(1) +
        simplifyDp(tolerance, pts.subList(at, pts.size))
}
