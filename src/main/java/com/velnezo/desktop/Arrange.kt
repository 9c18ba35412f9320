/*
 * Selection, movement, alignment, grouping and resizing on the editor's AppState. The selection is
 * an anchor id plus an extra set, mostly changed through setSelection. Groups are items sharing a
 * groupID, and a group acts as one unit when clicking, rubber-banding, aligning and distributing.
 * Every edit replaces document with a copy whose items are rebuilt in their original order, so no
 * item is changed in place. Positions are millimetres on the bed with y growing upward, and moves
 * are clamped to the profile's work area.
 */
package com.velnezo.desktop

import com.velnezo.core.BoxHandle
import com.velnezo.core.JobItem
import com.velnezo.core.Point2
import com.velnezo.core.Rect
import com.velnezo.core.SelectionBox
import com.velnezo.core.newId
import com.velnezo.core.relinkingText

/** Arrange tools — multi-selection, move, align, distribute, grouping. */

val AppState.selectedIDs: Set<String>
    get() = extraSelection + setOfNotNull(selection)

/**
 * Items come in document order, not the order in which they were selected.
 */
val AppState.selectedItems: List<JobItem>
    get() = document.items.filter { it.id in selectedIDs }

val AppState.isMultiSelection: Boolean get() = selectedIDs.size > 1

val AppState.selectionBounds: Rect?
    get() = selectedItems.map { it.bounds }.fold(Rect.NULL) { a, r -> a.union(r) }
        .takeUnless { it.isNull }

private fun Rect.touches(o: Rect): Boolean =
    !isNull && !o.isNull && minX <= o.maxX && o.minX <= maxX && minY <= o.maxY && o.minY <= maxY

/** The ids of the whole group a part belongs to (or just it). */
fun AppState.withGroup(id: String): Set<String> {
    // An ungrouped or unknown id stands alone.
    val g = document.items.firstOrNull { it.id == id }?.groupID ?: return setOf(id)
    // Every member counts, hidden ones included.
    return document.items.filter { it.groupID == g }.map { it.id }.toSet()
}

/** Click-select a shape: clicking a grouped part selects its whole group;
 *  extending toggles the group in/out of the extra set, keeping the anchor
 *  on the clicked part. */
fun AppState.clickSelect(id: String?, adding: Boolean) {
    // A click on empty space drops the anchor unless extending, and an extending click on nothing
    // leaves the selection as it is.
    if (id == null) {
        if (!adding) selection = null
        return
    }
    // Every branch below works on the clicked part's whole group.
    val unit = withGroup(id)
    if (adding) {
        // If the whole unit is already selected it is removed, otherwise it is added.
        val ids = if (selectedIDs.containsAll(unit)) selectedIDs - unit
                  else selectedIDs + unit
        // The anchor stays on the clicked part only if that part is still selected.
        setSelection(ids, if (id in ids) id else null)
    } else {
        // A plain click replaces the whole selection with the clicked unit, anchored on the
        // clicked part.
        setSelection(unit, id)
    }
}

fun AppState.selectAll() {
    val ids = document.items.map { it.id }.toSet()
    // Hidden items are included, and the current anchor is kept.
    setSelection(ids, selection)
}

fun AppState.setHidden(ids: Set<String>, hidden: Boolean) {
    document = document.copy(items = document.items.map {
        if (it.id in ids) it.copy(hidden = hidden) else it
    })
    // Hidden items leave the selection, and the anchor is cleared if it was hidden.
    if (hidden) setSelection(selectedIDs - ids, selection?.takeIf { it !in ids })
}

/** Rubber-band: anything the rectangle touches (whole groups too); adding
 *  keeps the current selection. */
fun AppState.selectTouching(rect: Rect, adding: Boolean) =
    setSelection((if (adding) selectedIDs else emptySet()).toMutableSet().also { ids ->
        document.items.forEach {
            // Hidden items are never picked. Edges count as touching, since the comparisons are
            // inclusive.
            if (!it.hidden && it.bounds.touches(rect)) ids.addAll(withGroup(it.id))
        }
    }, null)

/** Move items from captured start positions by an absolute delta, clamped so
 *  the union bounds stay on the bed. */
fun AppState.placeSelection(start: Map<String, Pair<Double, Double>>, box: Rect, dx: Double, dy: Double) {
    // Clamps dx to [-minX, workWidth - maxX]. For a box from 5 to 290 on a 300-wide bed, dx stays
    // within -5..10.
    val mx = clamp(dx, -box.minX, profile.workWidth - box.maxX)
    val my = clamp(dy, -box.minY, profile.workHeight - box.maxY)
    // Positions come from the captured start values rather than the current ones, so repeated
    // calls during one drag do not accumulate.
    document = document.copy(items = document.items.map { i ->
        start[i.id]?.let { i.copy(x = it.first + mx, y = it.second + my) } ?: i
    })
}

/** Nudge the whole group by a delta, clamped to stay inside the bed. */
fun AppState.moveSelection(dx: Double, dy: Double) {
    val box = selectionBounds ?: return
    // The current positions serve as the start, so this is a single move rather than a drag.
    placeSelection(selectedItems.associate { it.id to (it.x to it.y) }, box, dx, dy)
}

/** Centre the selection group on the bed. */
fun AppState.centerSelectionGroupOnBed() {
    val box = selectionBounds ?: return
    // The offset moves the box centre onto the bed centre, then goes through the same clamp.
    moveSelection(profile.workWidth / 2 - box.midX, profile.workHeight / 2 - box.midY)
}

/** Movement units: a lone item, or a group moving as one. */
private fun AppState.selectedUnits(): List<Pair<Set<String>, Rect>> {
    val items = selectedItems
    val seen = mutableSetOf<String>()
    val units = mutableListOf<Pair<Set<String>, Rect>>()
    // Units follow document order, and a group takes the place of its first selected member.
    for (i in items) {
        val g = i.groupID
        if (g == null) { units += setOf(i.id) to i.bounds; continue }
        // Each group is added once, and its bounds cover only the members that are selected.
        if (seen.add(g)) {
            val members = items.filter { it.groupID == g }
            units += members.map { it.id }.toSet() to
                members.map { it.bounds }.fold(Rect.NULL) { a, r -> a.union(r) }
        }
    }
    return units
}

/** Three or more to distribute: at least three units (group or item). */
val AppState.canDistribute: Boolean get() = selectedUnits().size >= 3

/**
 * Each unit's delta is copied to all of its ids, and items outside every unit keep their place.
 */
private fun AppState.shiftUnits(shifts: List<Pair<Set<String>, Pair<Double, Double>>>) {
    val by = HashMap<String, Pair<Double, Double>>()
    for ((ids, d) in shifts) for (id in ids) by[id] = d
    document = document.copy(items = document.items.map { i ->
        by[i.id]?.let { (dx, dy) -> i.copy(x = i.x + dx, y = i.y + dy) } ?: i
    })
}

/** Align units to an edge or centre. A lone unit aligns to the bed. */
fun AppState.align(a: Align) {
    val units = selectedUnits()
    if (units.isEmpty()) return
    // A lone unit is measured against the whole bed. Several units are measured against their
    // shared bounds.
    val t = if (units.size == 1) Rect(0.0, 0.0, profile.workWidth, profile.workHeight)
            else units.map { it.second }.fold(Rect.NULL) { acc, r -> acc.union(r) }
    val shifts = units.map { (ids, b) ->
        val shift = when (a) {
            // For LEFT, units with minX 10 and 30 share bounds starting at 10, so the second
            // shifts by -20 and the first stays.
            Align.LEFT -> (t.minX - b.minX) to 0.0
            Align.CENTER_X -> (t.midX - b.midX) to 0.0
            Align.RIGHT -> (t.maxX - b.maxX) to 0.0
            // Bottom means the minimum y, so y grows upward here.
            Align.BOTTOM -> 0.0 to (t.minY - b.minY)
            Align.CENTER_Y -> 0.0 to (t.midY - b.midY)
            Align.TOP -> 0.0 to (t.maxY - b.maxY)
        }
        ids to shift
    }
    shiftUnits(shifts)
}

/** Distribution: equal gaps between units, spanning the first to the last unit's extent. */
fun AppState.distribute(horizontal: Boolean) {
    // Units are ordered by their midpoints, so the first and last keep their outer edges while the
    // ones between are respaced.
    val units = selectedUnits().sortedBy { if (horizontal) it.second.midX else it.second.midY }
    // With fewer than three units nothing sits between the ends, so nothing moves.
    if (units.size < 3) return
    val first = units.first().second
    val last = units.last().second
    val span = (if (horizontal) last.maxX else last.maxY) - (if (horizontal) first.minX else first.minY)
    // Extents are summed per unit, so a group counts once with the bounds of its selected members.
    val total = units.sumOf { (if (horizontal) it.second.width else it.second.height) }
    // Sum of unit extents leaves the free space to share. With span 100 and widths 10, 20, 10, the
    // gap is 30 and units start at 0, 40 and 90. The gap goes negative when units overlap more
    // than they span.
    val gap = (span - total) / (units.size - 1)
    // The cursor walks from the first unit's start, placing each unit and then stepping over its
    // extent plus the gap.
    var cursor = if (horizontal) first.minX else first.minY
    val shifts = units.map { (ids, b) ->
        val shift = cursor - (if (horizontal) b.minX else b.minY)
        cursor += (if (horizontal) b.width else b.height) + gap
        ids to (if (horizontal) shift to 0.0 else 0.0 to shift)
    }
    shiftUnits(shifts)
}

val AppState.canGroup: Boolean
    get() {
        // A null groupID counts as its own value, so a mix of one group and loose items can be
        // grouped.
        val groups = selectedItems.map { it.groupID }.toSet()
        // Grouping is refused when every selected item already sits in the same group.
        return isMultiSelection && !(groups.size == 1 && groups.first() != null)
    }

val AppState.canUngroup: Boolean get() = selectedItems.any { it.groupID != null }

fun AppState.groupSelection() {
    if (!isMultiSelection) return
    // All selected items get one new id, and each item's earlier group is replaced, so several
    // groups merge into one.
    val g = newId()
    val ids = selectedIDs
    document = document.copy(items = document.items.map {
        if (it.id in ids) it.copy(groupID = g) else it
    })
}

fun AppState.ungroupSelection() {
    val ids = selectedIDs
    // Every selected item loses its groupID, even where only part of a group was selected.
    document = document.copy(items = document.items.map {
        if (it.id in ids) it.copy(groupID = null) else it
    }).prunedGroupNames()
}

/** The selection's shared group when more than one item is selected and exactly
 *  one group is wholly selected. */
val AppState.selectedGroup: String?
    get() {
        val items = selectedItems
        // The first selected item in document order decides which group is tested, and a loose
        // first item means no group.
        val g = items.firstOrNull()?.groupID ?: return null
        // A group counts only when every one of its members is selected.
        return g.takeIf { items.size > 1 && items.all { it.groupID == g } &&
                          document.items.count { it.groupID == g } == items.size }
    }

/**
 * Unnamed groups are titled by member count, hidden members included.
 */
fun AppState.groupTitle(g: String): String =
    document.groupName(g) ?: "Group of ${document.items.count { it.groupID == g }}"

fun AppState.renameGroup(g: String, name: String) {
    document = document.withGroupName(g, name)
}

/** Duplicate, offset and select the copies. A copied group becomes one new group. */
fun AppState.duplicateSelection() {
    val items = selectedItems
    val box = selectionBounds ?: return
    // The offset is +10 in x and -10 in y, shortened near the bed edge. A box with minY 4 gives dy
    // -4.
    val dx = minOf(10.0, profile.workWidth - box.maxX)
    // Near the right edge dx shrinks: a box with maxX 295 on a 300 mm bed moves 5.
    val dy = maxOf(-10.0, -box.minY)
    // Maps each old group id to one new id, so members of one group stay together in a new group.
    val newGroups = HashMap<String, String>()
    // Copies keep the order of items, which relinkingText needs to pair each copy with its source,
    // so a caption on a copied shape then follows the copy.
    val copied = items.map { i -> i.copy(
        id = newId(),
        name = if (items.size == 1) "${i.name} copy" else i.name,
        x = i.x + dx,
        y = i.y + dy,
        groupID = i.groupID?.let { newGroups.getOrPut(it) { newId() } },
    ) }.relinkingText(items)
    var doc = document.copy(items = document.items + copied)
    // Only groups that had a name get a derived name, with " copy" appended.
    for ((old, new) in newGroups) doc.groupName(old)?.let { doc = doc.withGroupName(new, "$it copy") }
    document = doc
    // The copies become the selection, with no anchor.
    setSelection(copied.map { it.id }.toSet(), null)
}

/** Resize the selection group to a target width/height about its minimum corner,
 *  scaling every member's position and size by the same factors. Lone item = its
 *  own bbox. With `keepProportions` the other axis scales to match the one changed. */
fun AppState.resizeSelection(width: Double? = null, height: Double? = null, keepProportions: Boolean) {
    val box = selectionBounds ?: return
    // A zero-sized box would make the scale factors divide by zero.
    if (box.width <= 0 || box.height <= 0) return
    // A missing target keeps that axis at factor 1 before the proportion rule applies.
    var sx = (width ?: box.width) / box.width
    var sy = (height ?: box.height) / box.height
    if (keepProportions) {
        // The axis that was given drives the other. Width 100 on a 50-wide box gives sx = sy = 2.
        if (width != null) sy = sx else sx = sy
    }
    // A target of zero or less, or a non-finite one, leaves the document unchanged.
    if (sx <= 0 || sy <= 0 || !sx.isFinite() || !sy.isFinite()) return
    val ids = selectedIDs
    // Each member's offset from the box's min corner scales too, so that corner stays put: x 20 in
    // a box starting at 10, with sx 2, becomes 30.
    document = document.copy(items = document.items.map { i ->
        if (i.id !in ids) i else i.copy(
            x = box.minX + (i.x - box.minX) * sx,
            y = box.minY + (i.y - box.minY) * sy,
            width = i.width * sx,
            height = i.height * sy,
        )
    })
}

/** Resize the group by dragging one of its box handles — handle geometry stays in
 *  `SelectionBox`, this applies the resulting box. A lone item takes the box
 *  directly; several are scaled into it. The proportion constraint comes from
 *  the prefs. */
fun AppState.resizeByHandle(
    items: List<JobItem>, box: Rect, rotation: Double, handle: BoxHandle, target: Point2,
    snap: (Double) -> Double = { it },
) {
    // SelectionBox.resized gets the keep-proportions preference, which defaults to true, and the
    // bed as a rectangle.
    val rect = SelectionBox.resized(
        box, rotation, handle, target, prefs.getBoolean("sizeKeepProportions", true),
        Rect(0.0, 0.0, profile.workWidth, profile.workHeight), snap)
    val changed = if (items.size == 1) {
        // A lone item takes the resized box directly, with no scaling.
        listOf(items[0].copy(x = rect.minX, y = rect.minY, width = rect.width, height = rect.height))
    } else SelectionBox.scaled(items, box, rect)
    // Only the items in changed are replaced, and the rest of the document keeps its items.
    val byId = changed.associateBy { it.id }
    document = document.copy(items = document.items.map { byId[it.id] ?: it })
}

/** Turn the selection group about a centre as a single object, by the grabbed
 *  handle's angular sweep, snapped to the given step. Returns the item's
 *  rotation for one object, or this turn's normalised delta for a group. */
fun AppState.turnSelection(
    items: List<JobItem>, centre: Point2, from: Point2, to: Point2, step: Double? = null,
): Double {
    val degrees = SelectionBox.turned(from, to, centre, step)
    // Every item turns by the same degrees about the shared centre.
    val by = items.map { SelectionBox.rotated(it, degrees, centre) }.associateBy { it.id }
    document = document.copy(items = document.items.map { by[it.id] ?: it })
    // A lone item reports its own resulting rotation, while a group reports the normalised turn.
    return if (items.size == 1) by[items[0].id]?.rotation ?: 0.0 else SelectionBox.normalised(degrees)
}
