/*
 * Holds a point sequence with a closed flag and sums its edge lengths.
 */
package com.velnezo.core

import kotlin.math.hypot

data class Polyline(val points: List<Point2>, val closed: Boolean) {
    val length: Double
        get() {
            if (points.size < 2) return 0.0
            var total = 0.0
            for (i in 1 until points.size)
                total += hypot(points[i].x - points[i - 1].x, points[i].y - points[i - 1].y)
            if (closed)
                // The closing edge counts only when closed: the unit square
                // (0,0),(1,0),(1,1),(0,1) gives 3 + 1 = 4.
                total += hypot(points.first().x - points.last().x, points.first().y - points.last().y)
            return total
        }
}
