package com.velnezo.core

import kotlin.math.sqrt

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

// VectorPaths for the Path Mode editor: read a path shape back as editable nodes in the
// item's space. Stored nodes are reused while they still match the placed outline; a pen
// path is rebuilt from its points; anything else falls back to fitting the placed outline.
// Returns null when the item has no path shape or carries text on its path.
internal val JobItem.editableOutline: List<VectorPath>?
    get() {
        val s = content as? ItemContent.Shape ?: return null
        val paths = s.paths
        if (textStyle.onPath != null) return null  // text rides on a path; no node editor

        // A corner radius replaces the paths with one rounded rectangle in the frame.
        val placed = cornerRadius?.let { listOf(Shapes.roundedRectangle(frame, it)) }
            ?: Shapes.place(paths, frame)

        // Round-trip from the stored nodes. They are unit fractions of the frame;
        // fromUnit maps them (points and handles alike) back into item space.
        val stored = nodes
        // Stored nodes are only considered when their ring count matches the placed outline;
        // otherwise the pen or fitted outline is used.
        if (stored != null && stored.size == placed.size) {
            val mapped = stored.map { path ->
                VectorPath(
                    nodes = path.nodes.map { c ->
                        VectorNode(p = fromUnit(c.p),
                                   hIn = c.hIn?.let { fromUnit(it) },
                                   hOut = c.hOut?.let { fromUnit(it) },
                                   smooth = c.smooth)
                    },
                    closed = path.closed
                )
            }
            // Only reuse the stored nodes while each ring's first node and closed flag
            // still match `placed`.
            val sameGeometry = mapped.zip(placed).all { (m, e) ->
                (m.nodes.firstOrNull()?.p)?.let { p ->
                    (e.points.firstOrNull())?.let { ep ->
                        m.closed == e.closed && VectorMath.dist(p, ep) < 1e-3
                    }
                } ?: false
            }
            // If any ring's first node moved by 1e-3 or more, or its closed flag differs, the
            // stored nodes are ignored.
            if (sameGeometry) return mapped
        }

        // Pen fallback: rescale the pen points from the paths' bounds onto the item's frame.
        pen?.let { pa ->
            if (placed.size == 1) {
                // Bounds of the unplaced paths. A zero-width or zero-height box keeps a scale of 1
                // on that axis instead of dividing by zero. Example: box width 50 and item width
                // 100 give sx = 2, so a point at minX + 10 lands at x + 20.
                val box = Shapes.bounds(paths)
                val sx = if (box.width > 0) width / box.width else 1.0
                val sy = if (box.height > 0) height / box.height else 1.0
                val pts = pa.points.map { p ->
                    Point2(x + (p.x - box.minX) * sx, y + (p.y - box.minY) * sy)
                }
                // Rebuilding from pen points only applies to single-ring shapes.
                return listOf(JobItem.nodes(pts, closed = pa.closed, smooth = pa.smooth))
            }
        }
        return VectorFit.paths(placed)
    }

// The inverse of setOutline's map: a unit-fraction → item-space point.
private fun JobItem.fromUnit(p: Point2): Point2 =
    Point2(x + p.x * width, y + p.y * height)

// Nodes from pen points. With `smooth` (and at least three points) each node gets handles
// from a centripetal Catmull–Rom pass (closed rings wrap); otherwise the result is a
// polyline without handles.
internal fun JobItem.Companion.nodes(
    fromPen: List<Point2>, closed: Boolean, smooth: Boolean
): VectorPath {
    val n = fromPen.size
    if (!smooth || n < 3) return VectorPath(fromPen.map { VectorNode(it) }, closed)

    // Closed rings wrap, so with n = 4, at(-1) is fromPen[3]. Open paths clamp, so end neighbours
    // repeat the endpoint and the 1e-4 floor applies.
    fun at(i: Int): Point2 =
        if (closed) fromPen[((i % n) + n) % n] else fromPen[i.coerceIn(0, n - 1)]
    val nodes = fromPen.map { VectorNode(it, smooth = true) }.toMutableList()
    // An open path has n - 1 segments. A closed ring has n, the last joining back to the first.
    val segments = if (closed) n else n - 1
    for (i in 0 until segments) {
        val p0 = at(i - 1); val p1 = at(i); val p2 = at(i + 1); val p3 = at(i + 2)
        // centripetal knots: never below 1e-4 (coincident points), so the divisions below
        // are safe
        val d1 = sqrt(VectorMath.dist(p0, p1)).coerceAtLeast(1e-4)
        val d2 = sqrt(VectorMath.dist(p1, p2)).coerceAtLeast(1e-4)
        val d3 = sqrt(VectorMath.dist(p2, p3)).coerceAtLeast(1e-4)
        // Bézier control points of the segment p1 → p2: outgoing handle of p1, incoming of p2
        val m1x = (d1 * d1 * p2.x - d2 * d2 * p0.x + (2 * d1 * d1 + 3 * d1 * d2 + d2 * d2) * p1.x) /
            (3 * d1 * (d1 + d2))
        val m1y = (d1 * d1 * p2.y - d2 * d2 * p0.y + (2 * d1 * d1 + 3 * d1 * d2 + d2 * d2) * p1.y) /
            (3 * d1 * (d1 + d2))
        val m2x = (d3 * d3 * p1.x - d2 * d2 * p3.x + (2 * d3 * d3 + 3 * d3 * d2 + d2 * d2) * p2.x) /
            (3 * d3 * (d3 + d2))
        val m2y = (d3 * d3 * p1.y - d2 * d2 * p3.y + (2 * d3 * d3 + 3 * d3 * d2 + d2 * d2) * p2.y) /
            (3 * d3 * (d3 + d2))
        nodes[i] = nodes[i].copy(hOut = Point2(m1x, m1y))
        // On a closed ring's last segment j wraps to 0, so the first node gets its incoming
        // handle.
        val j = (i + 1) % n
        nodes[j] = nodes[j].copy(hIn = Point2(m2x, m2y))
    }
    if (!closed) {  // free ends lose their outer handle and are not smooth
        nodes[0] = nodes[0].copy(hIn = null, smooth = false)
        nodes[n - 1] = nodes[n - 1].copy(hOut = null, smooth = false)
    }
    return VectorPath(nodes, closed)
}

// Store nodes (item space) as a shape's outline: the flattened paths become the shape,
// the frame is fitted to their bounds around the same centre, `cornerRadius` and `pen`
// are cleared, and the nodes are kept as unit fractions of the new frame.
internal fun JobItem.setOutline(paths: List<VectorPath>): JobItem {
    val drawn = paths.map { it.flattened() }
    val bbox = Shapes.bounds(drawn)
    // An empty outline leaves the item unchanged.
    if (bbox.isNull) return this
    // A 0.01 floor keeps unit() from dividing by zero for flat outlines such as a straight
    // horizontal line.
    val w = 0.01.coerceAtLeast(bbox.width); val h = 0.01.coerceAtLeast(bbox.height)
    // The new frame is centred on this point so the shape keeps its position when resized.
    val c = transform(Point2(bbox.midX, bbox.midY))  // pinned centre

    // Item-space nodes → unit fractions of the pinned box; fromUnit maps them back.
    fun unit(p: Point2) = Point2((p.x - bbox.minX) / w, (p.y - bbox.minY) / h)
    val outline = paths.map { p ->
        VectorPath(
            nodes = p.nodes.map { n ->
                VectorNode(
                    p = unit(n.p),
                    hIn = n.hIn?.let { unit(it) },
                    hOut = n.hOut?.let { unit(it) },
                    smooth = n.smooth
                )
            },
            closed = p.closed
        )
    }
    // The frame uses the same w and h as unit(), so fromUnit maps the stored nodes back exactly.
    return copy(
        content = ItemContent.Shape(Shapes.normalised(drawn)),
        width = w, height = h,
        x = c.x - w / 2,
        y = c.y - h / 2,
        cornerRadius = null,                  // the nodes now own the outline
        pen = null,
        nodes = outline
    )
}
