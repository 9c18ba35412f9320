package com.velnezo.desktop.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.velnezo.core.Rect
import kotlin.math.abs

/**
 * Turns a drag on the photo into a new crop rectangle in box, by resizing at a handle or moving
 * the whole rectangle. Rect values are fractions of the view size.
 */
internal class CropPhotoPointerInput(
    private val density: Density,
    private val current: State<Rect>,
    private val currentRatio: State<Double?>,
    private val grabbed: MutableState<CropHandle?>,
    private val start: MutableState<Rect>,
    private val travelled: MutableState<Offset>,
    private val box: MutableState<Rect>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Handles are tried before MOVE, so a press near a handle resizes even inside the box, and
        // the first match in enum order wins. A press that hits nothing leaves grabbed null, so
        // the drag is ignored. Each step reapplies the total travel to the start rectangle: 50 px
        // on a 500 px wide view is 0.1.
        detectDragGestures(
            onDragStart = { offset ->
                val b = current.value
                val w = size.width.toFloat()
                val h = size.height.toFloat()
                val reach = with(density) { 10.dp.toPx() }
                grabbed.value = CropHandle.entries
                    .filter { it != CropHandle.MOVE }
                    .firstOrNull { handle ->
                        val c = handle.at(b)
                        // Scaling by w and h turns handle fractions into pixels, so a press counts
                        // when it is within 10 dp on both axes.
                        abs(c.x * w - offset.x) < reach &&
                            abs(c.y * h - offset.y) < reach &&
                            // While a ratio is set, only corners can be grabbed.
                            (handle.corner || currentRatio.value == null)
                    } ?: if (offset.x / w in b.minX..b.maxX && offset.y / h in b.minY..b.maxY)
                    CropHandle.MOVE else null
                start.value = b
                travelled.value = Offset.Zero
            },
            onDragEnd = {
                grabbed.value = null
            },
            onDrag = { change: PointerInputChange, drag ->
                change.consume()
                val handle = grabbed.value ?: return@detectDragGestures
                travelled.value += drag
                val at = start.value
                box.value = moved(
                    at, handle,
                    travelled.value.x.toDouble() / size.width, travelled.value.y.toDouble() / size.height,
                    currentRatio.value,
                )
            },
        )
    }
}

/**
 * The crop window [r] after dragging [handle] by ([dx], [dy]), all in fractions of the view. MOVE
 * shifts the window and keeps it inside 0..1; a corner or edge moves its own edges, never closer
 * than 5% to the opposite ones. With a [ratio] (width over height in these fractions) a corner
 * drag keeps that shape, the height following the width and both shrinking to fit the view.
 */
internal fun moved(r: Rect, handle: CropHandle, dx: Double, dy: Double, ratio: Double?): Rect {
    if (handle == CropHandle.MOVE) {
        return r.copy(x = (r.x + dx).coerceIn(0.0, 1.0 - r.width), y = (r.y + dy).coerceIn(0.0, 1.0 - r.height))
    }
    val least = 0.05
    var x0 = r.minX; var x1 = r.maxX; var y0 = r.minY; var y1 = r.maxY
    if (handle.left) x0 = (x0 + dx).coerceIn(0.0, x1 - least)
    if (handle.right) x1 = (x1 + dx).coerceIn(x0 + least, 1.0)
    if (handle.top) y0 = (y0 + dy).coerceIn(0.0, y1 - least)
    if (handle.bottom) y1 = (y1 + dy).coerceIn(y0 + least, 1.0)
    if (ratio != null && ratio > 0 && handle.corner) {
        // The corner opposite the grabbed one stays put.
        var w = x1 - x0
        var h = w / ratio
        val room = if (handle.top) r.maxY else 1.0 - r.minY
        if (h > room) { h = room; w = h * ratio }
        if (handle.left) x0 = x1 - w else x1 = x0 + w
        if (handle.top) y0 = y1 - h else y1 = y0 + h
    }
    return Rect(x0, y0, x1 - x0, y1 - y0)
}
