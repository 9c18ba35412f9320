package com.velnezo.core

import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object VectorMath {

    fun lerp(a: Point2, b: Point2, t: Double) =
        Point2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

    /** Cubic Bézier point at parameter t (P0, handle, handle, P3). */
    fun bezier(a: Point2, b: Point2, c: Point2, d: Point2, t: Double): Point2 {
        // Bernstein weights sum to 1, so t = 0 returns a and t = 1 returns d.
        val u = 1 - t
        val aa = u * u * u
        val bb = 3 * u * u * t
        val cc = 3 * u * t * t
        val dd = t * t * t
        return Point2(
            aa * a.x + bb * b.x + cc * c.x + dd * d.x,
            aa * a.y + bb * b.y + cc * c.y + dd * d.y
        )
    }

    fun dist(a: Point2, b: Point2) = hypot(b.x - a.x, b.y - a.y)

    /** Adaptive sample count for a segment: more steps when the curve bulges
     *  (control handles far off the chord), fewer when it's near-straight. */
    internal fun steps(a: Point2, b: Point2, c: Point2, d: Point2, scale: Double): Int {
        val ux = a.x - 2 * b.x + c.x; val uy = a.y - 2 * b.y + c.y
        val vx = b.x - 2 * c.x + d.x; val vy = b.y - 2 * c.y + d.y
        // Second differences of the control points bound the curve's second derivative, so bend
        // grows as the handles pull off the chord.
        val bend = 6 * maxOf(hypot(ux, uy), hypot(vx, vy)) * scale
        val tol = 0.08
        // Clamped to 8..96. For example, bend 80 gives sqrt(80 / 0.08) ≈ 31.6, so 32 steps.
        return minOf(96, maxOf(8, ceil(sqrt(bend / tol)).toInt()))
    }

    data class OnLine(val d: Double, val t: Double)

    /** Distance from p to segment a-b, plus the parameter t of the nearest point. */
    internal fun nearestOnLine(p: Point2, a: Point2, b: Point2): OnLine {
        val dx = b.x - a.x; val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        /**
         * A zero-length segment yields t = 0, so the distance is measured to a.
         */
        val t = if (len2 > 0) ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2 else 0.0
        val tc = max(0.0, min(1.0, t))
        val px = a.x + tc * dx; val py = a.y + tc * dy
        return OnLine(hypot(p.x - px, p.y - py), tc)
    }
}
