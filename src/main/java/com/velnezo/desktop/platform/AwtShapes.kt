package com.velnezo.desktop.platform

import com.velnezo.core.Flatten
import com.velnezo.core.Point2
import com.velnezo.core.Polyline
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.awt.geom.PathIterator

/**
 * Flatten an AWT [Shape] into app [Polyline]s.
 *
 * [transform] is applied while iterating the shape's path. Java2D is Y-down, so
 * by default Y is negated ([flipY]). Composite paths split at each MOVETO so
 * every contour becomes its own polyline.
 */
fun Shape.toPolylines(
    transform: AffineTransform? = null,
    flipY: Boolean = true,
): List<Polyline> {
    val out = mutableListOf<Polyline>()
    var current = mutableListOf<Point2>()
    var start = Point2(0.0, 0.0)
    var last = start

    // The flip comes after the transform, because the iterator already yields transformed
    // coordinates.
    fun put(x: Double, y: Double) = Point2(x, if (flipY) -y else y)
    fun finish(closed: Boolean) {
        // A lone MOVETO gives a single point and is dropped.
        if (current.size > 1) out += Polyline(current, closed)
        current = mutableListOf()
    }

    val iter = getPathIterator(transform)
    val c = DoubleArray(6)
    while (!iter.isDone) {
        when (iter.currentSegment(c)) {
            // A new MOVETO ends the previous contour as open, unless SEG_CLOSE already ended it.
            PathIterator.SEG_MOVETO -> { finish(false); start = put(c[0], c[1]); last = start; current += start }
            PathIterator.SEG_LINETO -> { val p = put(c[0], c[1]); current += p; last = p }
            PathIterator.SEG_QUADTO -> {
                val p1 = put(c[0], c[1]); val p2 = put(c[2], c[3])
                // last tracks the pen, so each curve is flattened from where the previous segment
                // ended.
                Flatten.quad(current, last, p1, p2); last = p2
            }
            PathIterator.SEG_CUBICTO -> {
                val p1 = put(c[0], c[1]); val p2 = put(c[2], c[3]); val p3 = put(c[4], c[5])
                Flatten.cubic(current, last, p1, p2, p3); last = p3
            }
            PathIterator.SEG_CLOSE -> {
                // A start point repeated before SEG_CLOSE is removed, since the closed flag
                // already implies the final edge.
                if (current.size > 1 && current.first() == current.last()) current.removeAt(current.lastIndex)
                finish(true); last = start
            }
        }
        iter.next()
    }
    // Flushes a trailing contour that had no SEG_CLOSE.
    finish(false)
    return out
}

/**
 * Build an [Path2D.Double] from polylines (WIND_NON_ZERO). Shared by the
 * region ops.
 */
fun List<Polyline>.toPath2D(): Path2D.Double {
    val p = Path2D.Double(Path2D.WIND_NON_ZERO)
    for (poly in this) {
        val first = poly.points.firstOrNull() ?: continue
        p.moveTo(first.x, first.y)
        for (v in poly.points.drop(1)) p.lineTo(v.x, v.y)
        if (poly.closed) p.closePath()
    }
    return p
}
