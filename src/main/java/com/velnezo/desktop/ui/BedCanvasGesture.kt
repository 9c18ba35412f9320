package com.velnezo.desktop.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.positionChange
import com.velnezo.core.BoxHandle
import com.velnezo.core.JobItem
import com.velnezo.core.Point2
import com.velnezo.core.SelectionBox
import com.velnezo.desktop.AppState
import com.velnezo.desktop.PointGrab
import com.velnezo.desktop.clickSelect
import com.velnezo.desktop.selectedIDs
import com.velnezo.desktop.selectedItems
import com.velnezo.desktop.selectionBounds
import com.velnezo.desktop.isMultiSelection
import com.velnezo.desktop.placeSelection
import com.velnezo.desktop.resizeByHandle
import com.velnezo.desktop.selectTouching
import com.velnezo.desktop.turnSelection
import com.velnezo.desktop.clickPoints
import com.velnezo.desktop.dragPoints
import com.velnezo.desktop.editingItem
import com.velnezo.desktop.pickPointsIn
import com.velnezo.desktop.pressPoints
import com.velnezo.desktop.startEditingPoints

/**
 * Pointer handling for the bed canvas. Two modes: drawing (pen - a click adds a point,
 * a double-click finishes) and editing (point nodes, selection click, drag, rubber-band,
 * resize, rotate).
 */
internal suspend fun AwaitPointerEventScope.bedCanvasGesture(
    focus: FocusManager,
    ui: Float,
    mapState: State<BedMapping>,
    current: State<AppState>,
    lastPenClick: MutableState<Pair<Long, Offset>>,
    snapState: State<Boolean>,
    stepState: State<Double>,
    marquee: MutableState<Pair<Offset, Offset>?>,
    rotateLabel: MutableState<Pair<Double, Offset>?>,
) {
    val down = awaitFirstDown()
    // Only the primary button is handled; any other press ends the gesture here.
    if (!currentEvent.buttons.isPrimaryPressed) return
    val m = mapState.value
    val s = current.value

    if (s.isDrawing) {
        // Wait for the release before acting on the click.
        while (true) {
            val ev = awaitPointerEvent()
            if (ev.type == PointerEventType.Release || ev.changes.all { !it.pressed }) break
        }
        val now = System.currentTimeMillis()
        val (lt, lp) = lastPenClick.value
        // The last click is recorded in both modes, so a drawing click and an editing press share
        // the same double-click window.
        lastPenClick.value = now to down.position
        // Double click means within 400 ms and under 6 px. It ends the pen instead of adding a
        // point.
        if (now - lt < 400 && (down.position - lp).getDistance() < 6f) {
            s.finishPen()
            return
        }
        s.penAdd(
            Point2(snapped(snapState, stepState, m.bedX(down.position.x)), snapped(snapState, stepState, m.bedY(down.position.y))),
            closeDistance = 8.0 / m.scale,
        )
        return
    }

    // A second press on the same spot shortly after the first one counts as a double-click.
    val clickNow = System.currentTimeMillis()
    val (ct, cp) = lastPenClick.value
    lastPenClick.value = clickNow to down.position
    val isDoubleClick = clickNow - ct < 400 && (down.position - cp).getDistance() < 6f

    // While points are edited, presses work in the edited item's own coordinates.
    val press = Point2(m.bedX(down.position.x), m.bedY(down.position.y))
    s.editingItem?.let { ei ->
        focus.clearFocus()
        // Screen position in the own coordinates of the item currently being edited.
        fun own(p: Offset): Point2 = (s.editingItem ?: ei).untransform(Point2(m.bedX(p.x), m.bedY(p.y)))
        val opt = currentEvent.keyboardModifiers.isShiftPressed || currentEvent.keyboardModifiers.isCtrlPressed
        val op0 = own(down.position)
        val grab = s.pressPoints(op0, opt, reach = 8.0 * ui / m.scale)
        var additive = currentEvent.keyboardModifiers.isShiftPressed
        var moved = false
        while (true) {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull() ?: break
            // Shift is sampled on every event, so its state at release decides whether the
            // rubber-band adds to the points.
            additive = ev.keyboardModifiers.isShiftPressed
            if (ev.type == PointerEventType.Release || !ch.pressed) break
            ch.consume()
            // The flag latches once travel exceeds 2·ui px and never resets during this press.
            if ((ch.position - down.position).getDistance() > 2f * ui) moved = true
            if (moved) {
                if (grab is PointGrab.Box) {
                    marquee.value = down.position to ch.position
                } else {
                    val op = own(ch.position)
                    s.dragPoints(grab, op, ev.keyboardModifiers.isShiftPressed) { v ->
                        snappedUnlessAltFor(ev, snapState, stepState, v)
                    }
                }
            }
        }
        val mb = marquee.value
        marquee.value = null
        when {
            mb != null -> s.pickPointsIn(bedRect(mb, m), additive)
            !moved -> s.clickPoints(grab, isDoubleClick, press)
        }
        return
    }

    // The boxes the cursor inspects: the group box for multiple selections, the item's
    // own (possibly rotated) box for a single selection.
    val frame = when {
        s.isMultiSelection -> s.selectionBounds
        else -> s.selectedItem?.frame
    }
    val rot = when {
        // The group box is axis-aligned, so its handles use no rotation.
        s.isMultiSelection -> 0.0
        else -> s.selectedItem?.rotation ?: 0.0
    }

    // Nearest shown handle within 10*ui of the press.
    val hitHandle = frame?.let { f ->
        shownHandles(f, m, ui)
            .map { h -> h to (handleSpot(h, f, rot, m) - down.position).getDistance() }
            .filter { (_, d) -> d < 10f * ui }
            .minByOrNull { (_, d) -> d }?.first
    }

    // A press near a corner's rotation cue rotates the selection.
    val overCornerZone = hitHandle == null && frame != null &&
        BoxHandle.entries.any { it.isCorner &&
            (cueSpot(it, frame, rot, m, ui) - down.position).getDistance() < 9f * ui }
    // Double-click on geometry drills into point editing (skipping handles and
    // corner rotation bands). Reversed scan: on overlapped items the topmost wins.
    if (isDoubleClick && hitHandle == null && !overCornerZone) {
        // The last matching item wins, so the item drawn on top is taken. The slack is 2 bed
        // units, not screen pixels.
        val hit = s.document.items.lastOrNull { item ->
            !item.hidden && s.canEditPoints(item) && run {
                val r = item.bounds
                press.x >= r.minX - 2.0 && press.x <= r.maxX + 2.0 &&
                    press.y >= r.minY - 2.0 && press.y <= r.maxY + 2.0
            }
        }
        if (hit != null) {
            // Waits for release before switching to point editing, so the rest of this press is
            // not handled as a drag.
            waitUp()
            s.selection = hit.id
            s.startEditingPoints()
            return
        }
    }

    // Hit the topmost item under the press; shift/ctrl add-toggle instead of replacing.
    val mods = currentEvent.keyboardModifiers
    val optKeyDown = mods.isShiftPressed || mods.isCtrlPressed
    // Hit test on the bounds with 4 screen px of slack.
    val slop = 4.0 / m.scale
    fun isUnder(p: Point2, item: JobItem): Boolean {
        if (item.hidden) return false
        val r = item.bounds
        return p.x >= r.minX - slop && p.x <= r.maxX + slop &&
            p.y >= r.minY - slop && p.y <= r.maxY + slop
    }
    val hit = when {
        hitHandle != null || overCornerZone ->
            null
        else -> s.selectedItems.lastOrNull { isUnder(press, it) }
            ?: s.document.items.lastOrNull { isUnder(press, it) }
    }
    // An unselected hit is selected at press time so that a drag moves it at once. A press on an
    // already selected item waits until release, so dragging it keeps the whole selection
    // together.
    val hitAlreadySelected = hit != null && hit.id in s.selectedIDs
    if (hitHandle == null && !overCornerZone && hit != null && !hitAlreadySelected) {
        s.clickSelect(hit.id, optKeyDown)   // plain click selects; shift/ctrl toggles
    }

    // The selection is captured before the drag starts. Each move is applied from this start
    // state, so snapping and rounding never build up over many events.
    val startItems = s.selectedItems
    val startPoses = s.selectedItems.associate { it.id to (it.x to it.y) }
    val startBox = s.selectionBounds
    // Total pointer travel since the press.
    var press0Movement = Offset.Zero
    var bandMoved = false
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.firstOrNull() ?: break
        if (ev.type == PointerEventType.Release || !ch.pressed) break
        press0Movement += ch.positionChange()
        // Past ~3 px a press is a real drag: band-select (empty) or move the selection (item).
        if (press0Movement.getDistance() > 3f) bandMoved = true
        ch.consume()
        if (!bandMoved) continue

        val ptBed = Point2(m.bedX(ch.position.x), m.bedY(ch.position.y))
        when {
            // Drag a handle: resize so that the grabbed handle follows the cursor.
            hitHandle != null && frame != null -> {
                val grab = SelectionBox.position(hitHandle, frame, rot)
                // The grabbed handle's start position plus the pointer's travel in bed units.
                val tobe = Point2(grab.x + ptBed.x - press.x, grab.y + ptBed.y - press.y)
                val snapFn = { v: Double -> snappedUnlessAltFor(ev, snapState, stepState, v) }
                s.resizeByHandle(startItems, frame, rot, hitHandle, tobe, snapFn)
            }
            hitHandle == null && overCornerZone && frame != null -> {
                val label = s.turnSelection(
                    startItems, Point2(frame.midX, frame.midY), press, ptBed,
                    step = if (ev.keyboardModifiers.isShiftPressed) 15.0 else null)
                rotateLabel.value = label to ch.position
            }
            hit != null && startBox != null -> {
                val snapFn = { v: Double -> snappedUnlessAltFor(ev, snapState, stepState, v) }
                // The box's minimum corner is snapped, not the pointer. Screen y grows downward
                // while bed y grows upward, hence the minus. At scale 2, moving 10 px right and 10
                // px down gives +5 and −5 bed units before snapping.
                s.placeSelection(startPoses, startBox,
                    snapFn(startBox.minX + press0Movement.x / m.scale) - startBox.minX,
                    snapFn(startBox.minY - press0Movement.y / m.scale) - startBox.minY)   // +y is up
            }
            else -> marquee.value = down.position to (down.position + press0Movement)
        }
    }
    val mb = marquee.value
    marquee.value = null
    rotateLabel.value = null
    when {
        // This additive flag comes from the modifiers at press time, unlike point editing, which
        // uses Shift at release.
        mb != null -> s.selectTouching(bedRect(mb, m), adding = mods.isShiftPressed)
        !bandMoved -> {
            if (hitHandle == null && !overCornerZone && (hit == null || hitAlreadySelected)) {
                s.clickSelect(hit?.id, optKeyDown)   // plain click on a selected/empty spot
            }
        }
    }
}

// Waits until the press is released.
private suspend fun AwaitPointerEventScope.waitUp() {
    while (true) {
        val ev = awaitPointerEvent()
        if (ev.type == PointerEventType.Release || ev.changes.all { !it.pressed }) return
    }
}

private fun snapped(snapState: State<Boolean>, stepState: State<Double>, v: Double) =
    if (snapState.value) onGrid(stepState, v) else v

/**
 * Holding Alt turns off grid snapping for this event only.
 */
private fun snappedUnlessAltFor(ev: PointerEvent, snapState: State<Boolean>, stepState: State<Double>, v: Double) =
    if (snapState.value && !ev.keyboardModifiers.isAltPressed) onGrid(stepState, v) else v

/** One bed gesture: [bedCanvasGesture] with the canvas's state holders bound in. */
internal object BedGesture {
    operator fun invoke(
        focus: FocusManager,
        ui: Float,
        mapState: State<BedMapping>,
        current: State<AppState>,
        lastPenClick: MutableState<Pair<Long, Offset>>,
        snapState: State<Boolean>,
        stepState: State<Double>,
        marquee: MutableState<Pair<Offset, Offset>?>,
        rotateLabel: MutableState<Pair<Double, Offset>?>,
    ): suspend AwaitPointerEventScope.() -> Unit = {
        bedCanvasGesture(focus, ui, mapState, current, lastPenClick, snapState, stepState, marquee, rotateLabel)
    }

    /** Grid snapping for one event: off while Alt is held. */
    fun snapped(ev: PointerEvent, snapState: State<Boolean>, stepState: State<Double>, v: Double) =
        snappedUnlessAltFor(ev, snapState, stepState, v)
}
