/*
 * Turns path commands into device-space polylines: each command moves a user-space current point
 * and appends points mapped through ctm to the subpath held in current, with Beziers and arcs cut
 * into segments sized from device-space lengths. moveTo, close and end seal the open subpath
 * through finish, which appends it to output; a drawing command with no open subpath first starts
 * one at the current point. Commands must arrive in path order, and end comes last to flush the
 * final subpath.
 */
package com.velnezo.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Build curves from concrete path commands with the CTM applied per point, and
 * flatten Beziers/arcs so the curvature is computed in DEVICE space.
 */
class PathBuilder(val ctm: Affine) {
    /**
     * Device-space points of the subpath being built, meaningful only while isOpen is true.
     */
    private var current = ArrayList<Point2>()
    private var isOpen = false
    var curX = 0.0
        private set
    var curY = 0.0
        private set
    /**
     * User-space start of the open subpath; close moves the current point back here.
     */
    private var startX = 0.0
    private var startY = 0.0
    val output = ArrayList<Polyline>()

    private fun emit(x: Double, y: Double) {
        val p = ctm.apply(x, y)
        val last = current.lastOrNull()
        // A point within 1e-9 of the previous one in device space is dropped, so repeated
        // coordinates add no zero-length segments.
        if (last != null && abs(last.x - p.x) < 1e-9 && abs(last.y - p.y) < 1e-9) return
        current.add(p)
    }

    private fun ensureOpen() {
        if (!isOpen) {
            current = ArrayList()
            isOpen = true
            emit(curX, curY)
            startX = curX; startY = curY
        }
    }

    private fun finish(closed: Boolean) {
        if (isOpen) {
            var pts = ArrayList(current)
            // The closing edge is implied by the closed flag, so a last point back within 1e-6 of
            // the first is removed; (0,0),(4,0),(4,4),(0,0) keeps three points.
            if (closed && pts.size > 2) {
                val f = pts.first(); val l = pts.last()
                if (abs(f.x - l.x) < 1e-6 && abs(f.y - l.y) < 1e-6) pts.removeAt(pts.size - 1)
            }
            // Subpaths with fewer than two points are discarded, and the closed flag survives only
            // with at least three points.
            if (pts.size > 1) output.add(Polyline(pts, closed && pts.size > 2))
        }
        current = ArrayList(); isOpen = false
    }

    fun moveTo(x: Double, y: Double) {
        // Any open subpath is sealed as open before the new one starts here.
        finish(false)
        curX = x; curY = y; startX = x; startY = y
        isOpen = true; emit(x, y)
    }

    fun lineTo(x: Double, y: Double) {
        ensureOpen(); emit(x, y); curX = x; curY = y
    }

    fun cubicTo(x1: Double, y1: Double, x2: Double, y2: Double, x: Double, y: Double) {
        ensureOpen()
        val x0 = curX; val y0 = curY
        val p0 = ctm.apply(x0, y0); val p1 = ctm.apply(x1, y1)
        val p2 = ctm.apply(x2, y2); val p3 = ctm.apply(x, y)
        val polygon = hypot(p1.x - p0.x, p1.y - p0.y) +
                hypot(p2.x - p1.x, p2.y - p1.y) +
                hypot(p3.x - p2.x, p3.y - p2.y)
        // The count grows with the device-space control-polygon length: with a flattenStep of 0.5,
        // a polygon of 10 gives ceil(20) = 20 segments, then lesserOf caps it at
        // maxSegmentsPerCurve and greaterOf keeps it at least 1.
        val n = greaterOf(1, lesserOf(SVGImporter.maxSegmentsPerCurve, ceil(polygon / SVGImporter.flattenStep).toInt()))
        // Sampling starts at i = 1 because the start point is already in current; t = 1 lands on
        // the end point.
        var i = 1
        while (i <= n) {
            val t = i.toDouble() / n
            val u = 1 - t
            val px = u * u * u * x0 + 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t * x
            val py = u * u * u * y0 + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * y
            emit(px, py)
            i++
        }
        curX = x; curY = y
    }

    fun quadTo(qx: Double, qy: Double, x: Double, y: Double) {
        // The quadratic becomes an equal cubic whose controls lie two thirds of the way from each
        // end toward q; from (0,0) with q (3,3) to (6,0) this gives controls (2,2) and (4,2).
        val c1x = curX + 2.0 / 3.0 * (qx - curX)
        val c1y = curY + 2.0 / 3.0 * (qy - curY)
        val c2x = x + 2.0 / 3.0 * (qx - x)
        val c2y = y + 2.0 / 3.0 * (qy - y)
        cubicTo(c1x, c1y, c2x, c2y, x, y)
    }

    /** Arcs: flatten on the DEVICE-space ellipse so the curvature is true. */
    fun arcTo(rxIn: Double, ryIn: Double, angle: Double,
              largeArc: Boolean, sweep: Boolean, x: Double, y: Double) {
        ensureOpen()
        val x1 = curX; val y1 = curY
        // Identical endpoints draw nothing, and a zero radius falls back to a straight line, as
        // the SVG arc rules require.
        if (abs(x1 - x) < 1e-12 && abs(y1 - y) < 1e-12) return
        var rx = abs(rxIn); var ry = abs(ryIn)
        if (rx < 1e-12 || ry < 1e-12) { lineTo(x, y); return }

        // W3C endpoint-to-center conversion.
        val phi = angle * PI / 180.0
        val cosP = cos(phi); val sinP = sin(phi)
        val dx = (x1 - x) / 2.0; val dy = (y1 - y) / 2.0
        val x1p = cosP * dx + sinP * dy
        val y1p = -sinP * dx + cosP * dy
        var lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
        // When the radii are too small to span both endpoints (lambda > 1), both grow by
        // sqrt(lambda) so the ellipse just reaches them.
        if (lambda > 1) { val s = sqrt(lambda); rx *= s; ry *= s }
        val rx2 = rx * rx; val ry2 = ry * ry
        var num = rx2 * ry2 - rx2 * y1p * y1p - ry2 * x1p * x1p
        // After that scaling, rounding can push num slightly below zero; clamping keeps sqrt from
        // giving NaN.
        if (num < 0) num = 0.0
        val den = rx2 * y1p * y1p + ry2 * x1p * x1p
        var coef = if (den > 0) sqrt(num / den) else 0.0
        // The sign of the centre offset picks which of the two candidate ellipses is used.
        if (largeArc == sweep) coef = -coef
        val cxp = coef * (rx * y1p / ry)
        val cyp = coef * -(ry * x1p / rx)
        val cx = cosP * cxp - sinP * cyp + (x1 + x) / 2.0
        val cy = sinP * cxp + cosP * cyp + (y1 + y) / 2.0

        fun angleBetween(ux: Double, uy: Double, vx: Double, vy: Double): Double =
            atan2(ux * vy - uy * vx, ux * vx + uy * vy)
        val ux = (x1p - cxp) / rx; val uy = (y1p - cyp) / ry
        val vx = (-x1p - cxp) / rx; val vy = (-y1p - cyp) / ry
        val theta1 = angleBetween(1.0, 0.0, ux, uy)
        var dTheta = angleBetween(ux, uy, vx, vy)
        // The sweep is pushed into the direction the flag asks for, giving a range of (-2π, 0] or
        // [0, 2π).
        if (!sweep && dTheta > 0) dTheta -= 2.0 * PI
        if (sweep && dTheta < 0) dTheta += 2.0 * PI

        // Arc length uses the larger radius times ctm.maxScale, so the step is judged in device
        // space; at least two segments are used.
        val arcLen = abs(dTheta) * greaterOf(rx, ry) * ctm.maxScale
        val n = greaterOf(2, lesserOf(SVGImporter.maxSegmentsPerCurve, ceil(arcLen / SVGImporter.flattenStep).toInt()))
        var i = 1
        while (i <= n) {
            val t = theta1 + dTheta * i / n
            // The last sample is the exact end point rather than a trig result, so rounding cannot
            // leave a gap before the next command.
            if (i == n) { emit(x, y) } else {
                val ex = rx * cos(t); val ey = ry * sin(t)
                emit(cosP * ex - sinP * ey + cx, sinP * ex + cosP * ey + cy)
            }
            i++
        }
        curX = x; curY = y
    }

    fun close() {
        // No closing edge is emitted; the current point returns to the subpath start so later
        // relative commands measure from there.
        if (isOpen) { curX = startX; curY = startY }
        finish(true)
    }

    /**
     * Returns the accumulated output list itself after flushing the last subpath as open.
     */
    fun end(): List<Polyline> { finish(false); return output }
}
