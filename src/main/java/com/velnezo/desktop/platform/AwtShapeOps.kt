package com.velnezo.desktop.platform

import com.velnezo.core.GCodeGenerator
import com.velnezo.core.Point2
import com.velnezo.core.Polyline
import com.velnezo.core.ShapeOps
import java.awt.BasicStroke
import java.awt.geom.Area
import java.awt.geom.Path2D
import kotlin.math.abs

/**
 * Boolean region ops (union / subtract / intersect) computed with
 * `java.awt.geom.Area`. Each closed shape is converted into an Area and the
 * result is flattened back to polylines.
 *
 * Open paths (lines/drawings) can't meaningfully take part in an area operation,
 * so they're returned unchanged for union and ignored by subtract/intersect.
 */
object AwtShapeOps : ShapeOps {

    private fun area(shape: List<Polyline>): Area {
        // Even-odd fill, so a closed ring nested inside another ring of the same shape cuts a hole
        // whatever its winding direction.
        val path = Path2D.Double(Path2D.WIND_EVEN_ODD)
        for (poly in shape.filter { it.closed && it.points.size >= 3 }) {
            val p = poly.points
            path.moveTo(p[0].x, p[0].y)
            for (v in p.drop(1)) path.lineTo(v.x, v.y)
            path.closePath()
        }
        return Area(path)
    }

    override fun union(shapes: List<List<Polyline>>): List<Polyline> {
        val closed = shapes.filter { s -> s.any { it.closed && it.points.size >= 3 } }
        if (closed.isEmpty()) return shapes.flatten()
        val a = area(closed.first())
        for (s in closed.drop(1)) a.add(area(s))
        val result = a.toPolylines(flipY = false)
        // Open polylines from every shape follow the merged contours; closed polylines with fewer
        // than 3 points are dropped.
        val open = shapes.flatten().filter { !it.closed }   // pass lines/drawings through
        return result + open
    }

    override fun subtract(base: List<Polyline>, cutters: List<List<Polyline>>): List<Polyline> {
        val a = area(base)
        for (c in cutters) a.subtract(area(c))
        return a.toPolylines(flipY = false)
    }

    override fun intersect(shapes: List<List<Polyline>>): List<Polyline> {
        // A shape with no usable closed ring gives an empty Area, which empties the whole
        // intersection.
        if (shapes.isEmpty()) return emptyList()
        val a = area(shapes.first())
        for (s in shapes.drop(1)) a.intersect(area(s))
        return a.toPolylines(flipY = false)
    }

    override fun weld(paths: List<Polyline>): List<Polyline> {
        val closed = paths.filter { it.closed && it.points.size >= 3 }
        if (closed.isEmpty()) return paths   // nothing closed to weld -> unchanged
        // Non-zero fill, unlike area(), so nested loops wound the same way merge instead of
        // leaving holes.
        val a = Area(closed.toPath2D())      // overlapping shapes union into one region
        val result = a.toPolylines(flipY = false)
        val open = paths.filter { !it.closed }   // pass lines/drawings through
        return result + open
    }

    override fun inset(paths: List<Polyline>, distance: Double): List<Polyline> {
        val closed = paths.filter { it.closed && it.points.size >= 3 }
        if (closed.isEmpty()) return emptyList()
        val a = Area(closed.toPath2D())      // merge into one region
        // Erode inward by cutting out a band stroked along the boundary with width
        // 2 * distance, so its inner edge lies distance inside; thin shapes
        // collapse. A non-positive distance leaves the shape unchanged.
        if (distance > 0) {
            // With distance 1.5 the band is 3 wide, reaching 1.5 to each side of every edge.
            val band = Area(
                BasicStroke(
                    (distance * 2).toFloat(),
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 4f,
                ).createStrokedShape(a)
            )
            a.subtract(band)
        }
        // Each surviving contour -> one polyline.
        return a.toPolylines(flipY = false)
    }

    override fun outline(paths: List<Polyline>, distance: Double): List<Polyline> =
        outline(paths, distance, holes = false)

    /**
     * @param holes if true, also return enclosed rings whose area is at least 4;
     *  if false only the outermost rings are returned.
     */
    override fun outline(paths: List<Polyline>, distance: Double, holes: Boolean): List<Polyline> {
        val src = paths.filter { it.points.size >= 2 }
        val base = src.toPath2D()
        val band = Area(
            BasicStroke(
                (distance * 2).toFloat(),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 4f,
            ).createStrokedShape(base)
        )
        band.add(Area(base))   // union with the original -> the outward contour band
        // Open pieces are discarded; only closed rings count as offset contours.
        val loops = band.toPolylines(flipY = false).filter { it.closed }

        // A ring is outermost when its start lies inside no other ring.
        fun outermost(loop: Polyline) = loops.none { other ->
            other !== loop && GCodeGenerator.contains(other, loop.points[0])
        }

        // The area is in squared drawing units, so a 2 x 2 hole (area 4) is kept and anything
        // smaller is dropped.
        if (holes) return loops.filter { outermost(it) || polygonArea(it.points) >= 4.0 }
        return loops.filter { outermost(it) }
    }

    /** Absolute polygon area via the shoelace formula. */
    private fun polygonArea(p: List<Point2>): Double {
        var s = 0.0
        // The index wraps to 0, so the closing edge is counted without a repeated first point. The
        // square (0,0),(2,0),(2,2),(0,2) sums to 8, giving area 4.
        for (i in p.indices) {
            val a = p[i]; val b = p[(i + 1) % p.size]
            s += a.x * b.y - b.x * a.y
        }
        return abs(s / 2)
    }
}
