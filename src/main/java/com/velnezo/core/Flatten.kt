package com.velnezo.core

import kotlin.math.hypot
import kotlin.math.max

/**
 * Bezier flattening helpers. Each appends sampled points (excluding the start)
 * into [out]; density is chosen from the control-polygon length so straight
 * segments use few points and tight curves use more.
 */
object Flatten {

    /**
     * Clamped to 2..64 and truncated. For example, length 1.0 at step 0.2 gives 5, length 0 gives
     * 2, and length 100 gives 64.
     */
    fun segments(length: Double, step: Double = 0.2): Int =
        max(2, minOf(64, (length / step).toInt()))

    fun quad(out: MutableList<Point2>, last: Point2, c: Point2, p: Point2, step: Double = 0.2) {
        // Control-polygon length is never less than the curve's length, so sampling errs toward
        // too many points.
        val len = hypot(c.x - last.x, c.y - last.y) + hypot(p.x - c.x, p.y - c.y)
        val n = segments(len, step)
        // Starting at 1 skips t=0, the start point. i=n gives t=1, so the sample equals p exactly.
        for (i in 1..n) {
            val t = i.toDouble() / n
            val u = 1 - t
            out.add(Point2(u * u * last.x + 2 * u * t * c.x + t * t * p.x, u * u * last.y + 2 * u * t * c.y + t * t * p.y))
        }
    }

    fun cubic(out: MutableList<Point2>, last: Point2, c1: Point2, c2: Point2, p: Point2, step: Double = 0.2) {
        val len = hypot(c1.x - last.x, c1.y - last.y) + hypot(c2.x - c1.x, c2.y - c1.y) + hypot(p.x - c2.x, p.y - c2.y)
        val n = segments(len, step)
        for (i in 1..n) {
            val t = i.toDouble() / n
            val u = 1 - t
            val a = u * u * u
            val b = 3 * u * u * t
            val c = 3 * u * t * t
            val d = t * t * t
            out.add(Point2(a * last.x + b * c1.x + c * c2.x + d * p.x, a * last.y + b * c1.y + c * c2.y + d * p.y))
        }
    }
}
