package com.velnezo.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Cuts bridges into closed outlines so that the material inside their holes
 * stays connected to the rest of the shape.
 */
object Stencil {
    const val DEFAULT_WIDTH = 1.5
    const val MIN_WIDTH = 0.5
    const val MAX_WIDTH = 5.0
    const val DEFAULT_PER_HOLE = 2
    /** How much longer an upright bridge may be than a sideways one and still be chosen. */
    private const val SIDEWAYS_ADVANTAGE = 1.5
    /** How far a bar reaches past the walls it spans. */
    private const val OVERLAP = 0.3

    private data class Up(
        val x0: Double, val x1: Double, val y0: Double, val y1: Double,
        val length: Double, val outside: Boolean,
    )

    /** A bridge bar with the thickness of material it spans and whether it leads out of all holes. */
    private class Bridge(val bar: Polyline, val length: Double, val outside: Boolean)

    private enum class Way {
        UP, DOWN, RIGHT, LEFT;  // bar direction

        // Maps points so that searching upward searches in this direction;
        // back undoes the mapping.
        fun to(p: Point2) = when (this) {
            UP -> p
            DOWN -> Point2(p.x, -p.y)
            RIGHT -> Point2(p.y, p.x)
            LEFT -> Point2(p.y, -p.x)
        }

        fun back(p: Point2) = when (this) {
            UP -> p
            DOWN -> Point2(p.x, -p.y)
            RIGHT -> Point2(p.y, p.x)
            // Inverse of to: LEFT sends (x, y) to (y, -x), and this sends (y, -x) back to (x, y).
            LEFT -> Point2(-p.y, p.x)
        }
    }

    /**
     * Indices of the closed loops that lie inside an odd number of other
     * closed loops.
     */
    fun holes(paths: List<Polyline>): List<Int> {
        val loops = paths.withIndex().filter { it.value.closed && it.value.points.size >= 3 }
        return loops.mapNotNull { (index, loop) ->
            val inside = loops.count {
                it.index != index && GCodeGenerator.contains(it.value, loop.points[0])
            }
            if (inside % 2 == 1) index else null  // odd depth: this loop is a hole
        }
    }

    fun holeCount(paths: List<Polyline>) = holes(paths).size

    /** y where the vertical line x crosses each loop's wall, below first. */
    private fun crossings(loops: List<List<Point2>>, x: Double): List<Double> {
        val ys = mutableListOf<Double>()
        for (loop in loops) for (j in loop.indices) {
            val a = loop[j]
            val b = loop[(j + 1) % loop.size]
            // Half-open test: a vertex on the line is counted once, and vertical edges never
            // match, so the division never has a zero denominator.
            if (a.x <= x && x < b.x || b.x <= x && x < a.x) {
                ys.add(a.y + (x - a.x) * (b.y - a.y) / (b.x - a.x))
            }
        }
        return ys.sorted()
    }

    /**
     * A vertical bar at the horizontal center of [hole], spanning the material
     * between the hole's top wall and the next wall above it; null when there
     * is no such span.
     */
    private fun bridgeUp(loops: List<List<Point2>>, hole: Int, holes: List<Int>, width: Double): Up? {
        val h = loops[hole]
        val minX = h.minOf { it.x }
        val maxX = h.maxOf { it.x }
        if (maxX - minX <= 1e-6) return null  // no width to cast a ray through
        val cx = (minX + maxX) / 2
        val top = crossings(listOf(h), cx).lastOrNull() ?: return null
        val ys = crossings(loops, cx)
        // The crossing nearest the hole's top must start a span of material.
        val i = ys.indices.minByOrNull { abs(ys[it] - top) } ?: return null
        // Under the even-odd rule the span after an even-indexed crossing is material, so an odd
        // index would put the bar in a gap.
        if (i + 1 >= ys.size || i % 2 != 0) return null
        // Half the gap to the neighbouring walls, or the overlap when there is none.
        val below = if (i > 0) (ys[i] - ys[i - 1]) / 2 else OVERLAP
        val above = if (i + 2 < ys.size) (ys[i + 2] - ys[i + 1]) / 2 else OVERLAP
        // Reach past each wall by OVERLAP, but at most halfway into the neighbouring gap so the
        // bar never touches the next wall; a gap of 0.4 below gives a reach of 0.2.
        var y0 = ys[i] - below.coerceAtMost(OVERLAP)
        var y1 = ys[i + 1] + above.coerceAtMost(OVERLAP)
        // Stretch the bar to cover the walls met at its sides, within the
        // neighbouring gaps and at most one width past the span.
        val floorY = ys[i] - below
        val ceilY = ys[i + 1] + above
        val midY = (ys[i] + ys[i + 1]) / 2
        // Probes at 0.98 of the half width sit just inside the bar's long edges.
        for (x in listOf(cx - width / 2 * 0.98, cx + width / 2 * 0.98)) {
            val below = crossings(loops, x).count { it < midY }
            // An odd count means midY is in material at this x; cs[below - 1] and cs[below] are
            // the walls around it, and the size check keeps cs[below] in range.
            if (below % 2 == 1 && below < crossings(loops, x).size) {
                val cs = crossings(loops, x)
                y0 = max(min(y0, cs[below - 1] - OVERLAP), max(floorY, ys[i] - width))
                y1 = min(max(y1, cs[below] + OVERLAP), min(ceilY, ys[i + 1] + width))
            }
        }
        // The bar leads outside when the point just past its far end is in no hole.
        val probe = Point2(cx, ys[i + 1] + above.coerceAtMost(OVERLAP) / 2)
        val outside = holes.none { GCodeGenerator.contains(Polyline(loops[it], true), probe) }
        return Up(cx - width / 2, cx + width / 2, y0, y1, ys[i + 1] - ys[i], outside)
    }

    private fun bridge(
        paths: List<List<Point2>>,
        hole: Int,
        holes: List<Int>,
        width: Double,
        way: Way,
    ): Bridge? {
        // Every loop is mapped into the way's frame so one upward search serves all four
        // directions.
        val up = bridgeUp(paths.map { pts -> pts.map(way::to) }, hole, holes, width) ?: return null
        val rect = listOf(
            Point2(up.x0, up.y0), Point2(up.x1, up.y0),
            Point2(up.x1, up.y1), Point2(up.x0, up.y1),
        ).map(way::back)
        // Mirrored ways (DOWN, RIGHT) flip the winding, so their corners are
        // reversed to keep the bar counter-clockwise.
        val ccw = if (way == Way.DOWN || way == Way.RIGHT) rect.reversed() else rect
        return Bridge(Polyline(ccw, true), up.length, up.outside)
    }

    /**
     * Bars for each hole. With [perHole] of two or more, an opposite pair is
     * used, upright unless the sideways pair is much shorter; otherwise the
     * single shortest bar, limited to bars that lead outside when any do.
     */
    fun bridges(paths: List<Polyline>, width: Double, perHole: Int): List<Polyline> {
        // The width is clamped here, so callers may pass any value.
        val w = width.coerceIn(MIN_WIDTH, MAX_WIDTH)
        val loops = paths.filter { it.closed && it.points.size >= 3 }
        val pts = loops.map { it.points }
        val bars = mutableListOf<Polyline>()
        // Hole indices refer to loops, the filtered list, so pts must come from the same filter.
        val all = holes(loops)
        for (hole in all) {
            val up = bridge(pts, hole, all, w, Way.UP)
            val down = bridge(pts, hole, all, w, Way.DOWN)
            val right = bridge(pts, hole, all, w, Way.RIGHT)
            val left = bridge(pts, hole, all, w, Way.LEFT)
            if (perHole >= 2) {
                // A pair counts only when both of its bridges exist.
                val upright = listOfNotNull(up, down)
                val sideways = listOfNotNull(right, left)
                // A pair's length is its longer bridge; a missing bridge makes it infinite.
                val uLen = if (upright.size == 2) upright.maxOf { it.length } else Double.POSITIVE_INFINITY
                val rLen = if (sideways.size == 2) sideways.maxOf { it.length } else Double.POSITIVE_INFINITY
                // When neither pair is whole, the side with more bridges wins, upright on a tie.
                val chosen = when {
                    // The abs test admits only finite lengths. Upright 3.0 against sideways 2.5
                    // keeps upright, since 3.0 <= 3.75.
                    abs(uLen) <= Double.MAX_VALUE && uLen <= rLen * SIDEWAYS_ADVANTAGE -> upright
                    abs(rLen) <= Double.MAX_VALUE -> sideways
                    else -> if (upright.size >= sideways.size) upright else sideways
                }
                bars.addAll(chosen.map { it.bar })
            } else {
                // If any direction leads outside, keep drops the bars that don't.
                val open = listOf(up, down, right, left).any { it?.outside == true }
                val u = listOfNotNull(keep(open, up), keep(open, down)).minByOrNull { it.length }
                val r = listOfNotNull(keep(open, right), keep(open, left)).minByOrNull { it.length }
                when {
                    u != null && (r == null || u.length <= r.length * SIDEWAYS_ADVANTAGE) ->
                        bars.add(u.bar)
                    r != null -> bars.add(r.bar)
                }
            }
        }
        return bars
    }

    /** When some bar leads outside, bars that don't are dropped. */
    private fun keep(open: Boolean, b: Bridge?) = if (open && b?.outside == false) null else b

    /**
     * Merges closed loops that share edges: an edge traced once in each
     * direction cancels out, and the remaining edges are chained back into
     * loops. Open paths are kept; when nothing cancels, [paths] is returned
     * unchanged.
     */
    fun joinSeams(paths: List<Polyline>): List<Polyline> {
        val rings = paths.filter { it.closed && it.points.size >= 3 }
        val edges = ArrayList<Pair<Point2, Point2>>()
        for (ring in rings) for (i in ring.points.indices) {
            val a = ring.points[i]
            val b = ring.points[(i + 1) % ring.points.size]
            // A zero-length edge would chain a point to itself.
            if (a != b) edges.add(Pair(a, b))
        }
        // Edges match only when their endpoints compare equal, so seams must share the same
        // points.
        val count = HashMap<Pair<Point2, Point2>, Int>().apply {
            for (e in edges) put(e, (get(e) ?: 0) + 1)
        }
        val kept = ArrayList<Pair<Point2, Point2>>()
        var joined = false
        for (e in edges) {
            // Zero means every instance of this edge was already consumed, some as another edge's
            // twin.
            if ((count[e] ?: 0) == 0) continue
            val twin = Pair(e.second, e.first)
            // One reverse instance cancels one instance of e; extra same-direction copies are
            // kept.
            if ((count[twin] ?: 0) > 0) {
                count[twin] = count[twin]!! - 1
                count[e] = count[e]!! - 1
                joined = true
            } else {
                kept.add(e)
                count[e] = count[e]!! - 1
            }
        }
        // Closed paths under three points survive only on this branch; below they are dropped.
        if (!joined) return paths
        // Walk the surviving edges from each start point until the loop closes.
        val from = HashMap<Point2, ArrayDeque<Point2>>()
        for ((a, b) in kept) from.getOrPut(a) { ArrayDeque() }.addLast(b)
        val merged = ArrayList<Polyline>()
        for ((a, _) in kept) {
            val out = from[a] ?: continue
            if (out.isEmpty()) continue
            val loop = arrayListOf(a)
            var v = a
            while (true) {
                // A dead end also ends the walk; the points gathered so far still become a closed
                // Polyline.
                val next = from[v]?.removeFirstOrNull() ?: break
                if (next == a) break
                loop.add(next)
                v = next
            }
            // Walks shorter than three points are dropped.
            if (loop.size >= 3) merged.add(Polyline(loop, true))
        }
        return merged + paths.filter { !it.closed }
    }

    fun make(
        ops: ShapeOps,
        paths: List<Polyline>,
        width: Double = DEFAULT_WIDTH,
        perHole: Int = DEFAULT_PER_HOLE,
        // Text outlines are welded into one shape before bridging.
        text: Boolean = false,
    ): List<Polyline> {
        val loops = paths.filter { it.closed && it.points.size >= 3 }
        val open = paths.filter { !it.closed && it.points.size >= 2 }
        // With no closed loops there is nothing to bridge; open paths under two points survive
        // only on this branch.
        if (loops.isEmpty()) return paths
        val welded = if (text) ops.weld(loops).filter { it.closed }
                     else ops.subtract(loops, emptyList())
        var rings = joinSeams(welded)
        var bars = bridges(rings, width, perHole)
        var passes = 0
        // Cut the bars, then look again for holes still left, one bar each.
        while (bars.isNotEmpty() && passes < 4) {
            // The bars are welded into one shape before being cut from the rings.
            rings = joinSeams(ops.subtract(rings, listOf(ops.weld(bars))))
            bars = bridges(rings, width, 1)
            passes++
        }
        return rings + open
    }
}
