/*
 * Models one placed object as an unrotated frame (x, y, width, height) with a rotation in degrees
 * and optional flips, all about the frame centre. transform applies the flips and then the
 * rotation, and untransform undoes them in reverse order, so the two are inverses. clipOnBed and
 * unitClip run the clip through that same mapping, scaling unit coordinates by the frame size.
 */
package com.velnezo.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** One placed object. */
data class JobItem(
    val id: String = newId(),
    val name: String,
    val layerID: String,
    val content: ItemContent,
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    /** Degrees about the centre. */
    val rotation: Double = 0.0,
    val flipX: Boolean = false,
    val flipY: Boolean = false,
    val groupID: String? = null,
    val hidden: Boolean = false,
    val textStyle: TextStyle = TextStyle(),
    val pen: PenPath? = null,
    val sheet: Int? = null,
    /** Clip subpaths in unit space of the frame. */
    val clip: List<Polyline>? = null,
    val cornerRadius: Double? = null,
    val nodes: List<VectorPath>? = null
) {
    /** The clip mapped from unit space onto the bed. */
    val clipOnBed: List<Polyline>?
        get() = clip?.map { p -> Polyline(p.points.map { q ->
            transform(Point2(x + q.x * width, y + q.y * height))
        }, p.closed) }

    /** Converts a clip on the bed to unit space. */
    fun unitClip(fromBed: List<Polyline>) = fromBed.map { p -> Polyline(p.points.map { q ->
        val l = untransform(q)
        // Each divisor is floored at 1e-9, so a zero-size frame gives large finite coordinates
        // instead of an infinity or NaN.
        Point2((l.x - x) / width.coerceAtLeast(1e-9), (l.y - y) / height.coerceAtLeast(1e-9))
    }, p.closed) }

    val frame: Rect get() = Rect(x, y, width, height)
    /**
     * Kotlin's % keeps the sign, but -360 % 360 gives -0.0, which equals 0.0, so whole turns such
     * as 720 or -360 count as untransformed.
     */
    val isTransformed: Boolean get() = (rotation % 360) != 0.0 || flipX || flipY

    /** Local (un-transformed) point → bed point. */
    fun transform(p: Point2): Point2 {
        val cx = x + width / 2; val cy = y + height / 2
        var dx = p.x - cx; var dy = p.y - cy
        if (flipX) dx = -dx
        if (flipY) dy = -dy
        // Example: rotation 90 gives a = π/2, so an offset of (1, 0) from the centre maps to (0,
        // 1).
        val a = rotation * PI / 180
        return Point2(cx + dx * cos(a) - dy * sin(a), cy + dx * sin(a) + dy * cos(a))
    }

    /** Bed point → local (un-transformed) point. */
    fun untransform(p: Point2): Point2 {
        val cx = x + width / 2; val cy = y + height / 2
        val a = -rotation * PI / 180
        val dx0 = p.x - cx; val dy0 = p.y - cy
        // Rotates by the negated angle first, because transform flips before it rotates.
        var dx = dx0 * cos(a) - dy0 * sin(a)
        var dy = dx0 * sin(a) + dy0 * cos(a)
        if (flipX) dx = -dx
        if (flipY) dy = -dy
        return Point2(cx + dx, cy + dy)
    }

    /** Axis-aligned bounds of the transformed object. */
    val bounds: Rect get() {
        // An untransformed object's bounds are simply its frame.
        if (!isTransformed) return frame
        val corners = listOf(
            Point2(x, y), Point2(x + width, y),
            Point2(x + width, y + height), Point2(x, y + height)
        ).map(::transform)
        // A 10×20 frame rotated 90° gives a 20×10 box around the same centre.
        val minX = corners.minOf { it.x }; val minY = corners.minOf { it.y }
        return Rect(minX, minY, corners.maxOf { it.x } - minX, corners.maxOf { it.y } - minY)
    }

    companion object
}
