/*
 * An origin and size rectangle whose isNull flag marks an empty value: union treats a null side as
 * identity, and contains is false when either side is null.
 */
package com.velnezo.core

import kotlin.math.max
import kotlin.math.min

/** Axis-aligned rectangle. */
data class Rect(val x: Double, val y: Double, val width: Double, val height: Double, val isNull: Boolean = false) {
    val minX get() = x
    val minY get() = y
    val maxX get() = x + width
    val maxY get() = y + height
    val midX get() = x + width / 2
    val midY get() = y + height / 2

    /**
     * Union takes the smallest mins and largest maxes; for example, (0,0,2,2) with (1,1,3,1) gives
     * (0,0,4,2).
     */
    fun union(o: Rect): Rect {
        if (isNull) return o
        if (o.isNull) return this
        val nx = min(minX, o.minX); val ny = min(minY, o.minY)
        return Rect(nx, ny, max(maxX, o.maxX) - nx, max(maxY, o.maxY) - ny)
    }

    fun insetBy(dx: Double, dy: Double) = Rect(x + dx, y + dy, width - 2 * dx, height - 2 * dy)
    fun contains(o: Rect) = !isNull && !o.isNull && o.minX >= minX && o.minY >= minY && o.maxX <= maxX && o.maxY <= maxY

    companion object {
        val NULL = Rect(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0, 0.0, true)
        val ZERO = Rect(0.0, 0.0, 0.0, 0.0)
    }
}
