package com.velnezo.core

data class VectorPath(val nodes: List<VectorNode>, val closed: Boolean) {

    val segmentCount: Int get() = when {
        nodes.size < 2 -> 0
        // A closed path adds one more segment, from the last node back to the first.
        closed -> nodes.size
        else -> nodes.size - 1
    }

    /**
     * Wraps the last index to 0 for the closing segment. It throws on an empty node list.
     */
    fun next(i: Int) = (i + 1) % nodes.size

    /** The four points of segment [i]: start node, its outgoing handle, the next node's incoming handle, end node. */
    fun segment(i: Int): Segment {
        val n0 = nodes[i]; val n1 = nodes[next(i)]
        val a = n0.p
        val b = n0.hOut ?: n0.p
        val c = n1.hIn ?: n1.p
        val d = n1.p
        // One handle is enough to make a curve; the missing handle collapses onto its anchor.
        val isLine = n0.hOut == null && n1.hIn == null
        return Segment(a, b, c, d, isLine)
    }

    data class Segment(val a: Point2, val b: Point2, val c: Point2, val d: Point2, val isLine: Boolean)

    fun point(segment: Int, t: Double): Point2 {
        val s = this.segment(segment)
        return if (s.isLine) VectorMath.lerp(s.a, s.d, t) else VectorMath.bezier(s.a, s.b, s.c, s.d, t)
    }

    /** Flatten the path to a polyline. Curve segments are sampled
     *  adaptively so they don't facet. */
    fun flattened(scale: Double = 1.0): Polyline {
        if (nodes.isEmpty()) return Polyline(emptyList(), closed)
        val out = ArrayList<Point2>()
        out.add(nodes[0].p)
        for (i in 0 until segmentCount) {
            val s = segment(i)
            if (!s.isLine) {
                val n = VectorMath.steps(s.a, s.b, s.c, s.d, scale)
                // Adds only interior samples at t = k/n for k in 1..n-1; t = 0 and t = 1 come from
                // the anchors.
                for (k in 1..maxOf(n, 2) - 1) out.add(VectorMath.bezier(s.a, s.b, s.c, s.d, k / n.toDouble()))
            }
            // The closing node point (end of the last segment of a closed path) equals nodes[0].p,
            // so skip it to avoid a zero-length duplicate edge — end is nodes[0] which is already out[0].
            if (!closed || i != segmentCount - 1) out.add(s.d)
        }
        return Polyline(out, closed)
    }
}
