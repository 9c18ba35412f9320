package com.velnezo.core

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Pure geometry for the pen editor: move/insert/delete nodes, toggle a segment's
 * shape, adjust handles (ONE handle — the opposite one lines up inversely when
 * the node is smooth), break and close paths, join endpoints, and point-near-
 * segment hit testing. Everything operates on model [VectorPath]s and [NodeRef]s
 * only.
 */
object VectorEdit {

    /** Result of projecting a point onto the nearest cubic segment. */
    data class SegmentHit(val path: Int, val segment: Int, val t: Double, val distance: Double)

    /** Removal order (highest path, then highest node first) that keeps the remaining indices valid. */
    private val deepestFirst: Comparator<NodeRef> =
        compareByDescending<NodeRef> { it.path }.thenByDescending { it.node }

    // MARK: -- Hit testing ----------------------------------------------------

    /** The nearest cubic segment across all paths, or null for an empty vector. */
    fun nearestSegment(paths: List<VectorPath>, p: Point2): SegmentHit? {
        var best: SegmentHit? = null
        paths.forEachIndexed { pi, path ->
            for (i in 0 until path.segmentCount) {
                val seg = path.segment(i)
                val steps = if (seg.isLine) 1 else 32
                var prev = seg.a
                var k = 1
                while (k <= steps) {
                    val q = if (seg.isLine) seg.d
                            else VectorMath.bezier(seg.a, seg.b, seg.c, seg.d, k.toDouble() / steps)
                    val h = VectorMath.nearestOnLine(p, prev, q)
                    // A strict comparison means that on ties the earliest path and segment win.
                    if (best == null || h.d < best.distance)
                        // Converts the chord-local fraction into a segment parameter. With 32
                        // steps, k = 5 and h.t = 0.5 give t = 4.5 / 32 ≈ 0.14. On curves this is
                        // only as exact as the chord sampling.
                        best = SegmentHit(pi, i, ((k - 1) + h.t) / steps, h.d)
                    prev = q
                    k++
                }
            }
        }
        return best
    }

    // MARK: -- Move -----------------------------------------------------------

    /** Move nodes (and their handles — a translation). */
    fun move(paths: MutableList<VectorPath>, refs: Set<NodeRef>, dx: Double, dy: Double) {
        for ((pi, group) in refs.groupBy { it.path }) {
            if (pi !in paths.indices) continue
            val nodes = paths[pi].nodes.toMutableList()
            for (r in group) {
                if (r.node !in nodes.indices) continue
                val n = nodes[r.node]
                nodes[r.node] = n.copy(
                    p = shifted(dx, dy, n.p),
                    hIn = n.hIn?.let { shifted(dx, dy, it) },
                    hOut = n.hOut?.let { shifted(dx, dy, it) },
                )
            }
            paths[pi] = paths[pi].copy(nodes = nodes)
        }
    }

    /** Move ONE handle; a smooth node keeps its opposite handle lined up inversely. */
    fun moveHandle(paths: MutableList<VectorPath>, r: NodeRef, out: Boolean, to: Point2) {
        val nodes = paths[r.path].nodes.toMutableList()
        val n = nodes[r.node]
        nodes[r.node] = keepInLine(if (out) n.copy(hOut = to) else n.copy(hIn = to), out)
        paths[r.path] = paths[r.path].copy(nodes = nodes)
    }

    /** If the just-moved handle's node is smooth, re-aim the opposite handle inversely. */
    private fun keepInLine(n: VectorNode, out: Boolean): VectorNode {
        val moved = (if (out) n.hOut else n.hIn) ?: return n
        val other = (if (out) n.hIn else n.hOut) ?: return n
        if (!n.smooth) return n
        val m = VectorMath.dist(n.p, moved)
        val o = VectorMath.dist(n.p, other)
        // A handle sitting on its node has no direction to mirror, and dividing by m would fail.
        if (m <= 1e-9) return n
        // The opposite handle keeps its own length and points directly away from the moved one.
        // With p = (0,0), moved = (3,4) and o = 10, it becomes (-6,-8).
        val flipped = Point2(
            n.p.x - (moved.x - n.p.x) / m * o,
            n.p.y - (moved.y - n.p.y) / m * o)
        return if (out) n.copy(hIn = flipped) else n.copy(hOut = flipped)
    }

    /**
     * Bend the curve at parameter `t` of `segment` toward `to` (a straight
     * line is turned into a curve first).
     */
    fun bend(paths: MutableList<VectorPath>, path: Int, segment: Int, t: Double, to: Point2) {
        var i = segment
        var j = paths[path].next(i)
        if (paths[path].segment(i).isLine) makeCurve(paths, path, i)
        val at = paths[path].point(i, t)
        // The clamp keeps b1 and b2 away from zero, since at t = 0 or 1 both are 0 and k would
        // divide by zero. Outside [0.05, 0.95] the dragged point no longer lands exactly on `to`.
        val u = max(0.05, min(0.95, t))
        // b1 and b2 are the cubic weights of the two inner control points at u. Moving them by
        // d·b1/k and d·b2/k, with k = b1² + b2², shifts the curve point at u by exactly d with the
        // smallest total handle motion. At u = 0.5, b1 = b2 = 0.375 and k = 0.28125, so each
        // handle moves by 4/3 of the drag.
        val b1 = 3 * (1 - u) * (1 - u) * u
        val b2 = 3 * (1 - u) * u * u
        val k = b1 * b1 + b2 * b2
        val dx = to.x - at.x
        val dy = to.y - at.y
        val nodes = paths[path].nodes.toMutableList()
        val a = nodes[i]
        val b = nodes[j]
        // A missing handle is treated as lying on its node.
        val aOut = a.hOut ?: a.p
        val bIn = b.hIn ?: b.p
        // keepInLine re-aims smooth nodes, so bending also reshapes the neighbouring segments.
        nodes[i] = keepInLine(a.copy(hOut =
            Point2(aOut.x + dx * b1 / k, aOut.y + dy * b1 / k)), true)
        nodes[j] = keepInLine(b.copy(hIn =
            Point2(bIn.x + dx * b2 / k, bIn.y + dy * b2 / k)), false)
        paths[path] = paths[path].copy(nodes = nodes)
    }

    // MARK: -- Insert (split a segment) ---------------------------------------

    /** Adds a node at parameter `t` of `segment`, splitting the curve there. */
    fun insert(paths: MutableList<VectorPath>, path: Int, segment: Int, t: Double): NodeRef {
        val i = segment
        // On a closed path's last segment, `at` equals the node count, so the new node is appended
        // after the last node rather than placed before node 0.
        val at = segment + 1
        val j = paths[path].next(i)
        val s = paths[path].segment(i)
        if (s.isLine) {
            val nodes = paths[path].nodes.toMutableList()
            nodes.add(at, VectorNode(p = VectorMath.lerp(s.a, s.d, t)))
            paths[path] = paths[path].copy(nodes = nodes)
            return NodeRef(path, at)
        }
        // de Casteljau split of a cubic at t
        val ab = VectorMath.lerp(s.a, s.b, t)
        val bc = VectorMath.lerp(s.b, s.c, t)
        val cd = VectorMath.lerp(s.c, s.d, t)
        val abc = VectorMath.lerp(ab, bc, t)
        val bcd = VectorMath.lerp(bc, cd, t)
        val mid = VectorMath.lerp(abc, bcd, t)
        val nodes = paths[path].nodes.toMutableList()
        nodes[i] = nodes[i].copy(hOut = ab)
        // nodes[j] is updated before the add, so it still addresses the old neighbour. On a closed
        // path's last segment j is 0, which the append at the end leaves in place.
        nodes[j] = nodes[j].copy(hIn = cd)
        // abc, mid and bcd are collinear, so marking the new node smooth keeps the split curve
        // identical to the original.
        nodes.add(at, VectorNode(p = mid, hIn = abc, hOut = bcd, smooth = true))
        paths[path] = paths[path].copy(nodes = nodes)
        return NodeRef(path, at)
    }

    // MARK: -- Delete --------------------------------------------------------

    /** Deletes nodes; paths left with fewer than 2 nodes vanish, closed ones with fewer than 3 open up. */
    fun delete(paths: MutableList<VectorPath>, refs: Set<NodeRef>) {
        for ((pi, group) in refs.groupBy { it.path }) {
            if (pi !in paths.indices) continue
            val nodes = paths[pi].nodes.toMutableList()
            // Removing from the highest index down keeps the lower indices in the group pointing
            // at the same nodes.
            for (r in group.sortedWith(deepestFirst)) {
                if (r.node in nodes.indices) nodes.removeAt(r.node)
            }
            paths[pi] = paths[pi].copy(nodes = nodes)
        }
        for (i in paths.indices) {
            if (paths[i].closed && paths[i].nodes.size < 3)
                paths[i] = paths[i].copy(closed = false)
        }
        // Runs after all groups are processed, so the path indices in refs are never shifted
        // mid-loop.
        paths.removeAll { it.nodes.size < 2 }
    }

    /**
     * Deletes just the segment `segment` → `next(segment)`. A closed shape
     * opens into one path running from the far node of the cut round to its
     * near node; an open stroke splits in two at the cut.
     */
    fun deleteSegment(paths: MutableList<VectorPath>, path: Int, segment: Int) {
        val i = segment
        val p = paths[path]
        if (p.closed) {
            val j = p.next(i)
            // Rotates so the cut's far node comes first and its near node last. With nodes 0..4
            // and segment 1, the order becomes 2, 3, 4, 0, 1.
            val nodes = (p.nodes.subList(j, p.nodes.size) + p.nodes.subList(0, j)).toMutableList()
            nodes[0] = nodes[0].copy(hIn = null, smooth = false)
            nodes[nodes.lastIndex] = nodes[nodes.lastIndex].copy(hOut = null, smooth = false)
            paths[path] = VectorPath(nodes, closed = false)
        } else {
            val left = p.nodes.subList(0, i + 1).toMutableList()
            val right = p.nodes.subList(i + 1, p.nodes.size).toMutableList()
            left[left.lastIndex] = left[left.lastIndex].copy(hOut = null, smooth = false)
            right[0] = right[0].copy(hIn = null, smooth = false)
            paths.removeAt(path)
            // Both parts are inserted at the same index, so left ends up before right. A one-node
            // part is dropped.
            for (part in listOf(right, left))
                if (part.size >= 2) paths.add(path, VectorPath(part, closed = false))
        }
    }

    // MARK: -- Break and close ------------------------------------------------

    /**
     * Breaks a path at a node — a closed shape becomes one open copy starting
     * and ending at that node; a mid-path node splits the stroke in two.
     */
    fun breakAt(paths: MutableList<VectorPath>, r: NodeRef) {
        val p = paths[r.path]
        if (p.closed) {
            val nodes = (p.nodes.subList(r.node, p.nodes.size) +
                         p.nodes.subList(0, r.node)).toMutableList()
            // The break node appears twice, as the open start (no hIn) and as the open end (no
            // hOut), giving one more node than before.
            val last = nodes[0].copy(hOut = null, smooth = false)
            nodes[0] = nodes[0].copy(hIn = null, smooth = false)
            nodes.add(last)
            paths[r.path] = VectorPath(nodes, closed = false)
        } else if (r.node > 0 && r.node < p.nodes.size - 1) {
            val left = p.nodes.subList(0, r.node + 1).toMutableList()
            val right = p.nodes.subList(r.node, p.nodes.size).toMutableList()
            left[left.lastIndex] = left[left.lastIndex].copy(hOut = null, smooth = false)
            right[0] = right[0].copy(hIn = null, smooth = false)
            paths[r.path] = VectorPath(right, closed = false)
            // left takes index r.path and right moves to r.path + 1. The break node belongs to
            // both halves.
            paths.add(r.path, VectorPath(left, closed = false))
        }
    }

    // MARK: -- Joints --------------------------------------------------------

    /** Corner joint — the handles stay but no longer mirror each other. */
    fun makeCorner(paths: MutableList<VectorPath>, refs: Set<NodeRef>) {
        for ((pi, group) in refs.groupBy { it.path }) {
            val nodes = paths[pi].nodes.toMutableList()
            for (r in group)
                nodes[r.node] = nodes[r.node].copy(smooth = false)
            paths[pi] = paths[pi].copy(nodes = nodes)
        }
    }

    /**
     * Smooth joint — handles lined up along the neighbors, each a third of the
     * distance to its neighbor; an open path's end gets only its inner handle.
     */
    fun makeSmooth(paths: MutableList<VectorPath>, refs: Set<NodeRef>) {
        for ((pi, group) in refs.groupBy { it.path }) {
            val closed = paths[pi].closed
            val nodes = paths[pi].nodes.toMutableList()
            val n = nodes.size
            for (r in group) {
                val prevM = closed || r.node > 0
                val nextM = closed || r.node < n - 1
                if (n < 2) continue
                val p = nodes[r.node].p
                // At an open end the missing neighbour is replaced by the node itself, so the
                // tangent simply points toward the one real neighbour.
                val pp = if (prevM) nodes[(r.node + n - 1) % n].p else p
                val pn = if (nextM) nodes[(r.node + 1) % n].p else p
                val len = hypot(pn.x - pp.x, pn.y - pp.y)
                // Coincident neighbours give no tangent direction, so the node is left as is.
                if (len <= 1e-9) continue
                val dx = (pn.x - pp.x) / len
                val dy = (pn.y - pp.y) / len
                val inLen = VectorMath.dist(p, pp) / 3
                val outLen = VectorMath.dist(p, pn) / 3
                nodes[r.node] = nodes[r.node].copy(
                    hIn = if (prevM) Point2(p.x - dx * inLen, p.y - dy * inLen) else null,
                    hOut = if (nextM) Point2(p.x + dx * outLen, p.y + dy * outLen) else null,
                    smooth = prevM && nextM)
            }
            paths[pi] = paths[pi].copy(nodes = nodes)
        }
    }

    /** Straightens a segment by dropping its outgoing (and facing incoming) handle. */
    fun makeLine(paths: MutableList<VectorPath>, path: Int, segment: Int) {
        val i = segment
        val j = paths[path].next(i)
        val nodes = paths[path].nodes.toMutableList()
        // Clearing smooth stops later handle edits from re-aiming these nodes' remaining handles.
        nodes[i] = nodes[i].copy(hOut = null, smooth = false)
        nodes[j] = nodes[j].copy(hIn = null, smooth = false)
        paths[path] = paths[path].copy(nodes = nodes)
    }

    /** Gives a straight segment handles that lie on the chord (now bendable, shape unchanged). */
    fun makeCurve(paths: MutableList<VectorPath>, path: Int, segment: Int) {
        val i = segment
        val s = paths[path].segment(i)
        val j = paths[path].next(i)
        if (!s.isLine) return
        val nodes = paths[path].nodes.toMutableList()
        // Handles at 1/3 and 2/3 of the chord make the cubic trace the same straight line.
        nodes[i] = nodes[i].copy(hOut = VectorMath.lerp(s.a, s.d, 1.0 / 3.0))
        nodes[j] = nodes[j].copy(hIn = VectorMath.lerp(s.a, s.d, 2.0 / 3.0))
        paths[path] = paths[path].copy(nodes = nodes)
    }

    /**
     * Snaps a segment's chord to the nearest 45° step while keeping its length
     * by moving its end node.
     */
    fun alignToAngle(paths: MutableList<VectorPath>, path: Int, segment: Int) {
        val s = paths[path].segment(segment)
        val j = paths[path].next(segment)
        val length = VectorMath.dist(s.a, s.d)
        if (length <= 1e-9) return
        val step = Math.PI / 4
        val ang = kotlin.math.atan2(s.d.y - s.a.y, s.d.x - s.a.x)
        val snapped = (ang / step).roundedHalfAwayFromZero() * step
        val to = Point2(s.a.x + cos(snapped) * length, s.a.y + sin(snapped) * length)
        // Only the end node moves, and its handles translate with it. The start node stays put.
        move(paths, setOf(NodeRef(path, j)), to.x - s.d.x, to.y - s.d.y)
    }

    // MARK: -- Join ----------------------------------------------------------

    /** Whether the ref sits on a path end (node 0 or last of an open path). */
    fun isEnd(paths: List<VectorPath>, r: NodeRef): Boolean {
        if (r.path !in paths.indices || paths[r.path].closed) return false
        return r.node == 0 || r.node == paths[r.path].nodes.size - 1
    }

    /**
     * Joins two open-path endpoints into one open path, merging the two nodes
     * when they coincide; both ends of the same path close it instead.
     */
    fun join(paths: MutableList<VectorPath>, a: NodeRef, b: NodeRef) {
        if (!isEnd(paths, a) || !isEnd(paths, b) || a == b) return
        val near = 1e-3
        if (a.path == b.path) {
            // the same stroke curled back on itself
            val nodes = paths[a.path].nodes.toMutableList()
            // When the ends coincide, the last node is dropped and its incoming handle moves onto
            // node 0, so the closing segment keeps its curve.
            if (VectorMath.dist(nodes[0].p, nodes.last().p) < near && nodes.size > 2) {
                val last = nodes.removeAt(nodes.lastIndex)
                nodes[0] = nodes[0].copy(hIn = last.hIn)
            }
            // A path left with fewer than 3 nodes stays open.
            paths[a.path] = VectorPath(nodes, closed = nodes.size >= 3)
            return
        }
        // A is oriented to end at a, and B to start at b.
        val A = (if (a.node == 0) reversed(paths[a.path].nodes) else paths[a.path].nodes).toMutableList()
        val B = (if (b.node != 0) reversed(paths[b.path].nodes) else paths[b.path].nodes).toMutableList()
        if (VectorMath.dist(A.last().p, B[0].p) < near) {
            // The merged node keeps A's incoming handle and B's outgoing one.
            A[A.lastIndex] = A[A.lastIndex].copy(hOut = B[0].hOut)
            B.removeAt(0)
        }
        val keep = min(a.path, b.path)
        val drop = max(a.path, b.path)
        paths[keep] = VectorPath(A + B, closed = false)
        // The result is stored at the lower index, so removing the higher one does not shift it.
        paths.removeAt(drop)
    }

    /** Closes an open path of at least 3 nodes. */
    fun close(paths: MutableList<VectorPath>, path: Int) {
        if (paths[path].closed || paths[path].nodes.size < 3) return
        // Goes through join, so coincident first and last nodes merge into one.
        join(paths, NodeRef(path, 0), NodeRef(path, paths[path].nodes.size - 1))
    }

    // MARK: -- Private helpers -------------------------------------------------

    private fun reversed(nodes: List<VectorNode>): List<VectorNode> =
        nodes.reversed().map { VectorNode(p = it.p, hIn = it.hOut, hOut = it.hIn, smooth = it.smooth) }

    private fun shifted(dx: Double, dy: Double, p: Point2) = Point2(p.x + dx, p.y + dy)
}
