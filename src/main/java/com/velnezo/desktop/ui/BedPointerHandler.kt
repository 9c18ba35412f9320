/*
 * Watches every pointer event on the bed canvas in one endless loop and writes its results into
 * shared state instead of returning them. Move and exit events set the pen hover point and the
 * edit hover point, found by mapping the cursor to bed coordinates through the current BedMapping
 * and untransforming it by the item being edited. Scroll events zoom or pan, and middle-button
 * drags pan; both consume their changes.
 */
package com.velnezo.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed

import com.velnezo.core.Point2
import com.velnezo.desktop.AppState
import com.velnezo.desktop.editingItem

/** Hover, wheel and middle-drag handling for the bed canvas. */
internal class BedPointerHandler(
    private val current: State<AppState>,
    private val penHover: MutableState<Offset?>,
    private val mapState: State<BedMapping>,
    private val zoom: MutableState<Float>,
    private val pan: MutableState<Offset>,
    private val zoomState: State<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Previous middle-drag cursor; null makes the next pressed event only record a start
            // point.
            var middleLast: Offset? = null
            while (true) {
                val ev = awaitPointerEvent()
                val cursor = ev.changes.firstOrNull()?.position
                if (ev.type == PointerEventType.Move || ev.type == PointerEventType.Exit) {
                    penHover.value = if (ev.type != PointerEventType.Exit && current.value.isDrawing) cursor else null
                    current.value.editHover =
                        if (ev.type == PointerEventType.Exit || cursor == null) null
                        else current.value.editingItem?.let { item ->
                            item.untransform(
                                Point2(mapState.value.bedX(cursor.x), mapState.value.bedY(cursor.y)),
                            )
                        }
                }
                // Ctrl+wheel zooms; a plain wheel pans while zoomed in.
                if (ev.type == PointerEventType.Scroll) {
                    val delta = ev.changes.first().scrollDelta
                    if (ev.keyboardModifiers.isCtrlPressed) {
                        // A wheel step of delta.y 1 gives factor 0.9, so zoom 2 becomes 1.8; the
                        // result stays within 1 to 8.
                        val factor = 1f - delta.y * 0.1f
                        zoom.value = (zoom.value * factor).coerceIn(1f, 8f)
                        if (zoom.value == 1f) pan.value = Offset.Zero
                    } else if (zoomState.value > 1f) {
                        // Each scroll unit moves the view 40 pixels against the delta.
                        pan.value = pan.value - Offset(delta.x, delta.y) * 40f
                    }
                    ev.changes.forEach { it.consume() }
                }
                // Middle-drag pan.
                if (ev.buttons.isTertiaryPressed && cursor != null) {
                    val last = middleLast
                    // Adds the cursor movement since the previous event, so moving from (10,10) to
                    // (15,12) shifts pan by (5,2).
                    if (last != null) pan.value = pan.value + (cursor - last)
                    middleLast = cursor
                    ev.changes.forEach { it.consume() }
                } else {
                    middleLast = null
                }
            }
        }
    }
}
