package com.velnezo.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.NodeRef
import com.velnezo.core.Point2
import com.velnezo.core.Rect
import com.velnezo.core.VectorEdit
import com.velnezo.core.VectorPath
import com.velnezo.core.editableOutline
import com.velnezo.core.roundedHalfAwayFromZero
import com.velnezo.core.setOutline

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// ── Editing the points of a shape ──────────────────────────────────────

/// True outside design mode while drawing, while a shape's points are
/// open, or while something is selected.
val AppState.floatsDesignBar: Boolean
    get() = !designMode && (isDrawing || editingPointsID != null || selectedIDs.isNotEmpty())

val AppState.editingItem: JobItem?
    get() = editingPointsID?.let { id -> document.items.firstOrNull { it.id == id } }

val AppState.canMakeCorner: Boolean
    get() = selectedNodes.any { r ->
        val nodes = editPaths.getOrNull(r.path)?.nodes ?: return@any false
        nodes.getOrNull(r.node)?.smooth == true
    }

/** The editable outline of the item being edited, cached per item so
 *  it is not rebuilt on every read. */
val AppState.editPaths: List<VectorPath>
    get() {
        val item = editingItem ?: return emptyList()
        // The cached outline is reused only while the item still equals the one it was built from;
        // any change to the item rebuilds it on the next read.
        editCache?.let { (cached, paths) -> if (cached == item) return paths }
        // An item with no editable outline yields an empty list, so every edit below sees no paths
        // rather than null.
        val paths = item.editableOutline ?: emptyList()
        editCache = item to paths
        return paths
    }

/** Opens point editing on the selected item. Text is turned into a
 *  shape first. */
fun AppState.startEditingPoints() {
    selectedItem?.let {
        if (it.content is ItemContent.Text) {
            convertSelectedTextToShape()
            log("Turned the text into a shape so its points can be edited. Ctrl+Z brings the text back.")
        }
    }
    // The selected item is read again here because the text conversion may have replaced it;
    // reusing `it` would check the old text item.
    selectedItem?.takeIf { canEditPoints(it) }?.let { editingPointsID = it.id }
}

/// Apply a change to the edited item's outline.
fun AppState.editPoints(change: MutableList<VectorPath>.() -> Unit) {
    val id = editingPointsID ?: return
    val item = document.items.firstOrNull { it.id == id } ?: return
    val paths = editPaths.toMutableList()
    paths.change()
    // An edit that leaves no paths at all deletes the whole item and leaves point editing.
    if (paths.isEmpty()) {
        // Removing every point removes the shape.
        editingPointsID = null
        document = document.copy(items = document.items.filter { it.id != id })
        selection = null
        return
    }
    updateItem(item.setOutline(paths))
}

fun AppState.nodeNear(p: Point2, tolerance: Double): NodeRef? {
    var best: NodeRef? = null
    var bestD = Double.MAX_VALUE
    editPaths.forEachIndexed { pi, path ->
        path.nodes.forEachIndexed { ni, n ->
            val d = hypot(n.p.x - p.x, n.p.y - p.y)
            // Strict less-than keeps the first node found when two are equally close; nodes beyond
            // the tolerance are never returned.
            if (d <= tolerance && d < bestD) {
                bestD = d
                best = NodeRef(pi, ni)
            }
        }
    }
    return best
}

/// The nodes whose handles are shown: the picked nodes plus both ends
/// of the picked segment.
val AppState.visibleHandleNodes: Set<NodeRef>
    get() {
        val paths = editPaths
        val s = selectedSegment ?: return selectedNodes
        // The picked segment can point past the paths after an edit, so a stale reference falls
        // back to the picked nodes alone.
        if (s.path !in paths.indices || s.segment >= paths[s.path].segmentCount) {
            return selectedNodes
        }
        return selectedNodes +
            NodeRef(s.path, s.segment) +
            NodeRef(s.path, paths[s.path].next(s.segment))
    }

fun AppState.handleNear(p: Point2, tolerance: Double): Pair<NodeRef, Boolean>? {
    val paths = editPaths
    visibleHandleNodes.forEach { r ->
        val n = paths.getOrNull(r.path)?.nodes?.getOrNull(r.node) ?: return@forEach
        // The out handle is tested before the in handle, and nodes in set order, so the first
        // match wins, not the nearest handle.
        n.hOut?.let {
            if (hypot(it.x - p.x, it.y - p.y) <= tolerance) return r to true
        }
        n.hIn?.let {
            if (hypot(it.x - p.x, it.y - p.y) <= tolerance) return r to false
        }
    }
    return null
}

fun AppState.selectNode(r: NodeRef, adding: Boolean) {
    selectedSegment = null
    selectedNodes = when {
        !adding -> setOf(r)
        // With adding, clicking a picked node unpicks it.
        r in selectedNodes -> selectedNodes - r
        else -> selectedNodes + r
    }
}

fun AppState.selectAllNodes() {
    selectedSegment = null
    selectedNodes = editPaths.flatMapIndexed { pi, p ->
            p.nodes.indices.map { ni -> NodeRef(pi, ni) }
        }.toSet()
}

/// Orders picks by path, then by node within the path.
private val byPathAndNode = compareBy<NodeRef> { it.path }.thenBy { it.node }

/// The picked corners that are a path's ends, in command order.
val AppState.pickedEnds: List<NodeRef>
    get() = selectedNodes
        .filter { VectorEdit.isEnd(editPaths, it) }
        .sortedWith(byPathAndNode)

val AppState.canJoinPoints: Boolean
    get() = selectedNodes.size == 2 && pickedEnds.size == 2

/// The path all picked nodes lie on, when it is open and has at least
/// three nodes.
val AppState.pickedOpenPath: Int?
    get() {
        val paths = selectedNodes.map { it.path }
        val p = paths.firstOrNull() ?: return null
        if (paths.toSet().size != 1 || p !in editPaths.indices) return null
        val path = editPaths[p]
        if (path.closed || path.nodes.size < 3) return null
        return p
    }

/// One point edit. Deleting, breaking, joining and closing clear the
/// picks. `t` places a new point along the segment for ADD.
fun AppState.perform(action: PointAction, nodes: Set<NodeRef>, segment: SegmentRef?, t: Double = 0.5) {
    var cleared = false
    when (action) {
        PointAction.DELETE -> {
            when {
                // Picked nodes take precedence; the segment is deleted only when no node is
                // picked.
                nodes.isNotEmpty() -> editPoints { VectorEdit.delete(this, nodes) }
                segment != null -> editPoints { VectorEdit.deleteSegment(this, segment.path, segment.segment) }
            }
            cleared = true
        }
        PointAction.ADD, PointAction.ADD_MIDDLE -> {
            val s = segment ?: return
            var added: NodeRef? = null
            editPoints {
                added = VectorEdit.insert(
                    this, s.path, s.segment,
                    if (action == PointAction.ADD) t else 0.5,
                )
            }
            // The new point becomes the only pick; if the insert returns null, nothing stays
            // picked.
            selectedSegment = null
            selectedNodes = setOfNotNull(added)
            return
        }
        PointAction.CORNER -> {
            if (nodes.isNotEmpty()) editPoints { VectorEdit.makeCorner(this, nodes) }
        }
        PointAction.SMOOTH -> when {
            nodes.isNotEmpty() -> editPoints { VectorEdit.makeSmooth(this, nodes) }
            segment != null -> editPoints { VectorEdit.makeCurve(this, segment.path, segment.segment) }
        }
        PointAction.BREAK_HERE -> {
            // Back to front, so cutting does not move the ones waiting.
            nodes.sortedWith(byPathAndNode).asReversed().forEach { n ->
                editPoints { VectorEdit.breakAt(this, n) }
            }
            cleared = true
        }
        PointAction.STRAIGHTEN -> segment?.let { editPoints { VectorEdit.makeLine(this, it.path, it.segment) } }
        PointAction.CURVE -> segment?.let { editPoints { VectorEdit.makeCurve(this, it.path, it.segment) } }
        PointAction.ALIGN -> segment?.let { editPoints { VectorEdit.alignToAngle(this, it.path, it.segment) } }
        PointAction.JOIN -> {
            // Sorting fixes which end is passed first, so the join does not depend on set order.
            val ends = nodes.filter { VectorEdit.isEnd(editPaths, it) }.sortedWith(byPathAndNode)
            if (ends.size != 2) return
            editPoints { VectorEdit.join(this, ends[0], ends[1]) }
            cleared = true
        }
        PointAction.CLOSE -> {
            // Only the path of the first node in set order is closed.
            val n = nodes.firstOrNull() ?: return
            editPoints { VectorEdit.close(this, n.path) }
            cleared = true
        }
    }
    if (cleared) {
        selectedNodes = emptySet()
        selectedSegment = null
    }
}

/// Apply the action to the picks the editor holds.
fun AppState.perform(action: PointAction) {
    perform(action, selectedNodes, selectedSegment)
}

/// Move the picked corners by the given offset.
fun AppState.nudgeSelectedNodes(dx: Double, dy: Double) {
    // No edit is made, and the item is not rewritten, when nothing is picked.
    if (selectedNodes.isEmpty()) return
    val nodes = selectedNodes
    editPoints { VectorEdit.move(this, nodes, dx, dy) }
}

/// Move the `i`-th node, counted across all paths, to a bed position.
fun AppState.moveEditPoint(i: Int, to: Point2) {
    val item = editingItem ?: return
    // Example: with paths of 3 and 4 nodes, i = 5 skips 3 and lands on path 1, node 2. An index
    // past the last node moves nothing.
    var n = i
    editPaths.forEachIndexed { pi, path ->
        if (n < path.nodes.size) {
            // Nodes are stored in the item's own coordinates, so the bed position is converted
            // before the offset is taken.
            val q = item.untransform(to)
            val at = path.nodes[n].p
            val ref = NodeRef(pi, n)
            editPoints { VectorEdit.move(this, setOf(ref), q.x - at.x, q.y - at.y) }
            return
        }
        n -= path.nodes.size
    }
}

/// Keyboard handling while editing points: letters run point actions,
/// Ctrl+A picks every node, Delete removes, arrows nudge (Shift for a
/// bigger step).
fun AppState.pointKey(e: KeyEvent, tolerance: Double): Boolean {
    if (e.type == KeyEventType.Unknown) {
        // Events of type Unknown are treated as typed characters; with Ctrl or Alt held they are
        // left for other shortcuts.
        return !e.isCtrlPressed && !e.isAltPressed && pointLetter(e.utf16CodePoint.toChar(), tolerance)
    }
    if (e.type != KeyEventType.KeyDown) return false
    if (e.isCtrlPressed) {
        if (e.key == Key.A) {
            selectAllNodes()
            return true
        }
        return false
    }
    val step = if (e.isShiftPressed) 5.0 else 0.5
    when (e.key) {
        Key.Delete, Key.Backspace -> {
            perform(PointAction.DELETE)
            return true
        }
        Key.DirectionLeft -> nudgeSelectedNodes(-step, 0.0)
        Key.DirectionRight -> nudgeSelectedNodes(step, 0.0)
        // Up adds to y and Down subtracts, so y grows upward in these coordinates.
        Key.DirectionDown -> nudgeSelectedNodes(0.0, -step)
        Key.DirectionUp -> nudgeSelectedNodes(0.0, step)
        else -> return false
    }
    // Arrow keys are reported as handled only when there were picks to move.
    return selectedNodes.isNotEmpty()
}

/// A letter shortcut, applied to what is under the hover point, or to
/// the picks when nothing is.
fun AppState.pointLetter(key: Char, tolerance: Double): Boolean {
    val hover = editHover
    val underNode = hover?.let { nodeNear(it, tolerance) }
    val hit = hover?.let { VectorEdit.nearestSegment(editPaths, it)?.takeIf { h -> h.distance <= tolerance } }
    // A node under the hover point wins; a hovered segment means no nodes; only with neither do
    // the picks apply.
    val nodes = underNode?.let { setOf(it) } ?: if (hit == null) selectedNodes else emptySet()
    val segment = when {
        underNode != null -> null
        hit != null -> SegmentRef(hit.path, hit.segment)
        else -> selectedSegment
    }
    // Without a hovered segment, an inserted point goes at the middle.
    val t = hit?.t ?: 0.5
    when (key.lowercaseChar()) {
        'a' -> perform(PointAction.ALIGN, emptySet(), segment)
        'b' -> perform(PointAction.BREAK_HERE, nodes, null)
        'c' -> perform(PointAction.CORNER, nodes, null)
        'd' -> perform(PointAction.DELETE, nodes, segment)
        'i' -> perform(PointAction.ADD, emptySet(), segment, t)
        'l' -> perform(PointAction.STRAIGHTEN, emptySet(), segment)
        'm' -> perform(PointAction.ADD_MIDDLE, emptySet(), segment)
        's' -> perform(PointAction.SMOOTH, nodes, segment)
        else -> return false
    }
    return true
}

/// What one press grabs: a handle under the pointer, else a node,
/// else a segment (which becomes the selected one), else the box.
fun AppState.pressPoints(p: Point2, adding: Boolean, reach: Double): PointGrab {
    handleNear(p, reach)?.let { (r, out) -> return PointGrab.Handle(r, out) }
    nodeNear(p, reach)?.let { r ->
        // Adding to the picks must not unpick what was picked.
        if (r !in selectedNodes) selectNode(r, adding)
        val n = editPaths[r.path].nodes[r.node]
        return PointGrab.Nodes(r, leadStart = n.p, pointerStart = p)
    }
    VectorEdit.nearestSegment(editPaths, p)
        ?.takeIf { it.distance <= reach }
        ?.let {
            val s = SegmentRef(it.path, it.segment)
            selectedNodes = emptySet()
            selectedSegment = s
            return PointGrab.Segment(s, it.t)
        }
    return PointGrab.Box
}

/// Apply one mid-drag position to the grab. `snap` is applied to the
/// target of a node drag unless the edited item is transformed.
fun AppState.dragPoints(
    grab: PointGrab,
    pointer: Point2,
    straight: Boolean = false,
    snap: (Double) -> Double = { it },
) {
    when (grab) {
        is PointGrab.Nodes -> {
            // The pointer's travel since the press, applied to the
            // lead's start position.
            var dx = pointer.x - grab.pointerStart.x
            var dy = pointer.y - grab.pointerStart.y
            // Constrain the travel to multiples of forty-five degrees.
            if (straight) {
                // Example: dx = 10, dy = 3 gives about 0.29 rad, 0.37 eighth-turns, rounded to 0,
                // so the move becomes dx ≈ 10.44, dy = 0; the length is kept.
                val snapped = (atan2(dy, dx) / (PI / 4)).roundedHalfAwayFromZero() * (PI / 4)
                val len = hypot(dx, dy)
                dx = cos(snapped) * len
                dy = sin(snapped) * len
            }
            val at = Point2(grab.leadStart.x + dx, grab.leadStart.y + dy)
            val target = editingItem
                ?.takeIf { !it.isTransformed }
                ?.let { Point2(snap(at.x), snap(at.y)) }
                ?: at
            // Move all picked nodes by the lead's offset to the target.
            val lead = grab.lead
            val current = editPaths.getOrNull(lead.path)?.nodes
                ?.getOrNull(lead.node)?.p ?: return
            // Moving by target minus the lead's current position puts the lead at the target each
            // frame instead of adding this frame's travel on top of earlier ones.
            editPoints { VectorEdit.move(this, selectedNodes, target.x - current.x, target.y - current.y) }
        }
        is PointGrab.Handle -> {
            editPoints { VectorEdit.moveHandle(this, grab.ref, grab.out, pointer) }
        }
        is PointGrab.Segment -> {
            editPoints { VectorEdit.bend(this, grab.segment.path, grab.segment.segment, grab.t, pointer) }
        }
        PointGrab.Box -> {}
    }
}

/// Pick every node inside the box. With `adding` the box joins what
/// is already picked rather than replacing it.
fun AppState.pickPointsIn(box: Rect, adding: Boolean) {
    val item = editingItem ?: return
    val picked = if (adding) selectedNodes.toMutableSet() else mutableSetOf()
    editPaths.forEachIndexed { pi, path ->
        path.nodes.forEachIndexed { ni, n ->
            val b = item.transform(n.p)
            if (b.x in box.minX..box.maxX && b.y in box.minY..box.maxY) {
                picked.add(NodeRef(pi, ni))
            }
        }
    }
    selectedNodes = picked
    selectedSegment = null
}

/// Clicks and double-clicks without a drag.
fun AppState.clickPoints(grab: PointGrab, doubleClick: Boolean, bed: Point2) {
    when (grab) {
        is PointGrab.Nodes -> {
            // A double-click deletes only the lead node, even when others are picked.
            if (doubleClick) perform(PointAction.DELETE, setOf(grab.lead), null)
        }
        is PointGrab.Segment -> {
            // Double-clicking a segment adds a point where it was held.
            if (doubleClick) perform(PointAction.ADD, emptySet(), grab.segment, grab.t)
        }
        PointGrab.Box -> {
            // Another visible item under the pointer gets selected; the
            // topmost (last in document order) wins, tested by bounds.
            val under = document.items.lastOrNull { item ->
                !item.hidden && item.id != editingPointsID && item.bounds.let { b ->
                    bed.x in b.minX..b.maxX && bed.y in b.minY..b.maxY
                }
            }
            if (under != null) {
                selection = under.id
                // Selection is set first so that point editing opens on the item under the
                // pointer.
                if (canEditPoints(under)) startEditingPoints()
                return
            }
            // On empty space, the first click clears the picks and a second click leaves point
            // editing.
            if (selectedNodes.isNotEmpty() || selectedSegment != null) {
                // Empty space clears the picks first.
                selectedNodes = emptySet()
                selectedSegment = null
            } else {
                stopEditingPoints()
            }
        }
        is PointGrab.Handle -> {}
    }
}
