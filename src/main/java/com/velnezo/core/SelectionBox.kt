package com.velnezo.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * **Multi-select bounding box**.
 */
object SelectionBox {

    /** A resized frame never collapses below this side length. */
    const val minSide = 2.0

    /**
     * Where a handle [h] sits on a [frame] drawn at angle [rotation] (degrees). A centred
     * offset rotates as a vector; at 0° this is exactly the axis-aligned grip position.
     */
    fun position(h: BoxHandle, frame: Rect, rotation: Double = 0.0): Point2 {
        val a = rotation * PI / 180
        val dx = h.pullX * frame.width / 2
        val dy = h.pullY * frame.height / 2
        return Point2(
            frame.midX + dx * cos(a) - dy * sin(a),
            frame.midY + dx * sin(a) + dy * cos(a),
        )
    }

    /** Pointer drag → new frame. An edge handle moves **one axis only**; a corner moves **both**. */
    fun resized(
        frame: Rect,
        rotation: Double = 0.0,
        handle: BoxHandle,
        to: Point2,
        keepProportions: Boolean,
        limit: Rect? = null,
        snap: (Double) -> Double = { it },
    ): Rect {
        // True only for exact multiples of 360, including negatives, because -360 % 360 is -0.0,
        // which equals 0.0. Snap and limit work in world axes, so they apply only then.
        val upright = rotation % 360.0 == 0.0
        val a = rotation * PI / 180
        val cosA = cos(a)
        val sinA = sin(a)
        val vx = to.x - frame.midX
        val vy = to.y - frame.midY
        // Rotates the pointer offset by minus the rotation into the frame's own axes.
        val localX = vx * cosA + vy * sinA
        val localY = -vx * sinA + vy * cosA

        val halfW = frame.width / 2
        val halfH = frame.height / 2
        val px = handle.pullX
        val py = handle.pullY
        var w = frame.width
        var h = frame.height
        if (handle.pullX != 0) {
            // snap expects an absolute coordinate, so the local offset is shifted to absolute,
            // snapped, and then re-centred.
            val es = if (upright) snap(localX + frame.midX) - frame.midX else localX
            // The opposite edge stays at -halfW. With pullX 1, a 10-wide frame and the pointer 8
            // right of centre, w = 8 + 5 = 13.
            w = px * es + halfW
        }
        if (handle.pullY != 0) {
            val es = if (upright) snap(localY + frame.midY) - frame.midY else localY
            h = py * es + halfH
        }

        // Dragging past the opposite edge clamps instead of flipping the frame.
        w = max(minSide, w)
        h = max(minSide, h)

        if (upright && limit != null) {
            if (handle.pullX > 0) w = min(w, limit.maxX - frame.minX)
            if (handle.pullX < 0) w = min(w, frame.maxX - limit.minX)
            if (handle.pullY > 0) h = min(h, limit.maxY - frame.minY)
            if (handle.pullY < 0) h = min(h, frame.maxY - limit.minY)
        }

        if (keepProportions && handle.isCorner && frame.width > 0 && frame.height > 0) {
            // Least-squares scale of (w, h) onto the frame's proportions. For a 10×20 frame with w
            // 14 and h 20: (140 + 400) / (100 + 400) = 1.08.
            var k = (w * frame.width + h * frame.height) /
                (frame.width * frame.width + frame.height * frame.height)
            // Keeps the shorter side at least minSide.
            k = max(k, minSide / min(frame.width, frame.height))
            if (upright && limit != null) {
                val kx = if (handle.pullX > 0) (limit.maxX - frame.minX) / frame.width
                else (frame.maxX - limit.minX) / frame.width
                val ky = if (handle.pullY > 0) (limit.maxY - frame.minY) / frame.height
                else (frame.maxY - limit.minY) / frame.height
                k = min(k, min(kx, ky))
            }
            w = frame.width * k
            h = frame.height * k
        }

        val dw = w - frame.width
        val dh = h - frame.height
        // Moving the centre by half the size change along the pull keeps the opposite edge or
        // corner fixed; the shift is rotated back into world axes.
        val shiftX = px * dw / 2
        val shiftY = py * dh / 2
        val cx = frame.midX + shiftX * cosA - shiftY * sinA
        val cy = frame.midY + shiftX * sinA + shiftY * cosA
        return Rect(cx - w / 2, cy - h / 2, w, h)
    }

    /** The angle (degrees) of a point about a centre. */
    fun angle(centre: Point2, p: Point2): Double =
        atan2(p.y - centre.y, p.x - centre.x) * 180 / PI

    /** The rotation delta for the pointer moving from `from` to `to` about `about`, optionally snapped. */
    fun turned(from: Point2, to: Point2, about: Point2, step: Double? = null): Double {
        val delta = angle(about, to) - angle(about, from)
        if (step == null || step <= 0) return delta
        return (delta / step).roundedHalfAwayFromZero() * step
    }

    /** Rotate one dragged [item] by [degrees] about a gesture-fixed [about]. */
    fun rotated(item: JobItem, degrees: Double, about: Point2): JobItem {
        val a = degrees * PI / 180
        val dx = item.x + item.width / 2 - about.x
        val dy = item.y + item.height / 2 - about.y
        val nx = about.x + dx * cos(a) - dy * sin(a) - item.width / 2
        val ny = about.y + dx * sin(a) + dy * cos(a) - item.height / 2
        return item.copy(x = nx, y = ny, rotation = normalised(item.rotation + degrees))
    }

    /** Fold an angle into `[0, 360)`. */
    fun normalised(degrees: Double): Double {
        val m = degrees % 360.0
        // Kotlin's % keeps the sign of the dividend, so -30 becomes -30 + 360 = 330.
        return if (m < 0) m + 360 else m
    }

    /**
     * Scale & translate the [items] from the starting [box] onto the resized [to]; an item turned
     * by 90° swaps the horizontal and vertical scale.
     */
    fun scaled(items: List<JobItem>, box: Rect, to: Rect): List<JobItem> {
        // A zero-width or zero-height box leaves that axis unscaled rather than dividing by zero.
        val sx = if (box.width > 0) to.width / box.width else 1.0
        val sy = if (box.height > 0) to.height / box.height else 1.0
        return items.map { item ->
            val cx = to.minX + (item.x + item.width / 2 - box.minX) * sx
            val cy = to.minY + (item.y + item.height / 2 - box.minY) * sy
            // Matches 90° and 270° within 0.001; any other angle, such as 45°, keeps the unswapped
            // scales.
            val turned = abs(normalised(item.rotation) % 180.0 - 90) < 0.001
            val w = item.width * (if (turned) sy else sx)
            val h = item.height * (if (turned) sx else sy)
            item.copy(x = cx - w / 2, y = cy - h / 2, width = w, height = h)
        }
    }
}
