package com.velnezo.desktop

import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.Polyline
import com.velnezo.core.Shapes
import com.velnezo.core.Stencil
import com.velnezo.core.breakApart
import com.velnezo.core.newId
import com.velnezo.core.simplify
import com.velnezo.desktop.platform.AwtShapeOps
import java.util.Locale

/**
 * Turning the vectors into other vectors: welding, boolean shapes, breaking
 * apart, simplifying, stencilling and converting text to shape. The maths is in
 * `com.velnezo.core.Shapes`; this file decides WHICH items to operate on
 * and writes the result back as shape items in place of the originals.
 */

val AppState.shapeSelection: List<JobItem>
    get() = selectedItems.filter { it.content !is ItemContent.Image }

/** Capability flags: the boolean ops need at least two non-image items. */
val AppState.canWeld: Boolean get() = shapeSelection.size >= 2
val AppState.canSubtract: Boolean get() = shapeSelection.size >= 2
val AppState.canIntersect: Boolean get() = shapeSelection.size >= 2
val AppState.canBreakApart: Boolean
    get() = shapeSelection.any { Shapes.breakApart(bedPaths(it)).size > 1 }
/**
 * This counts points across all of an item's paths. An item with 41 or more points qualifies.
 */
val AppState.canSimplify: Boolean
    get() = shapeSelection.any { bedPaths(it).sumOf { p -> p.points.size } > 40 }

/** The paths the generator makes for an item, so welds and cuts act on what the bed shows. */
fun AppState.bedPaths(item: JobItem): List<Polyline> = generator().paths(item)

/** A shape item from computed paths, taking its layer and group from [base].
 * Null when the paths are empty or have no bounds. */
private fun shapeItem(paths: List<Polyline>, base: JobItem, name: String, id: String = newId()): JobItem? {
    val bounds = Shapes.bounds(paths)
    if (bounds.isNull || paths.isEmpty()) return null
    return JobItem(
        id = id, name = name, layerID = base.layerID,
        content = ItemContent.Shape(Shapes.normalised(paths)),
        x = bounds.minX, y = bounds.minY,
        width = bounds.width.coerceAtLeast(0.01), height = bounds.height.coerceAtLeast(0.01),
        groupID = base.groupID,
    )
}

/** Replace [old] with [new], in [old]'s position, as one document change. */
private fun AppState.replace(old: List<JobItem>, new: List<JobItem>) {
    // An empty result keeps the document unchanged and reports an error. It also keeps new.first()
    // below from throwing.
    if (new.isEmpty()) {
        lastError = "That left nothing to keep."
        return
    }
    val oldIds = old.map { it.id }.toSet()
    // The position is taken before removal. Items ahead of the first old one survive the filter,
    // so the new items land exactly where that first old item was. With no match, they are
    // appended.
    val insertAt = document.items.indexOfFirst { it.id in oldIds }.takeIf { it >= 0 } ?: document.items.size
    val items = document.items.filterNot { it.id in oldIds }.toMutableList()
    items.addAll(insertAt.coerceAtMost(items.size), new)
    document = document.copy(items = items).prunedGroupNames()
    setSelection(new.map { it.id }.toSet(), new.first().id)
}

fun AppState.weldSelection() {
    val items = shapeSelection
    val base = items.firstOrNull() ?: return
    if (items.size < 2) return
    val welded = AwtShapeOps.union(items.map { bedPaths(it) })
    val item = shapeItem(welded, base, "${base.name} welded") ?: return
    replace(items, listOf(item))
}

/** The first-selected shape cuts the rest away. */
fun AppState.subtractSelection() {
    val items = shapeSelection
    val base = items.firstOrNull() ?: return
    if (items.size < 2) return
    // Selection order matters here, since only the first item is kept and the others cut it.
    val result = AwtShapeOps.subtract(bedPaths(base), items.drop(1).map { bedPaths(it) })
    // If the cut removes everything, shapeItem gives null and replace receives an empty list. The
    // originals then stay and an error is shown.
    replace(items, listOfNotNull(shapeItem(result, base, base.name)))
}

fun AppState.intersectSelection() {
    val items = shapeSelection
    val base = items.firstOrNull() ?: return
    if (items.size < 2) return
    val result = AwtShapeOps.intersect(items.map { bedPaths(it) })
    val item = shapeItem(result, base, "${base.name} overlap")
    // Null here means an empty or boundless overlap, so nothing is replaced.
    if (item == null) lastError = "Those shapes don't overlap."
    else replace(items, listOf(item))
}

/** Split each selected shape into one element per connected piece. */
fun AppState.breakApartSelection() {
    val old = mutableListOf<JobItem>()
    val pieces = mutableListOf<JobItem>()
    for (item in shapeSelection) {
        val parts = Shapes.breakApart(bedPaths(item))
        if (parts.size < 2) continue
        old += item
        parts.forEachIndexed { i, paths ->
            shapeItem(paths, item, "${item.name} ${i + 1}")?.let(pieces::add)
        }
    }
    // Pieces may still be empty if every shapeItem failed; replace then reports it and keeps the
    // originals.
    if (old.isEmpty()) return
    replace(old, pieces)
    log("Broke into ${pieces.size} pieces.")
}

/** Thin vertices with a 0.1 tolerance; items that lose no points are left alone. */
fun AppState.simplifySelection() {
    val old = mutableListOf<JobItem>()
    val new = mutableListOf<JobItem>()
    var before = 0
    var after = 0
    for (item in shapeSelection) {
        val paths = bedPaths(item)
        val simplified = Shapes.simplify(paths, 0.1)
        val n = paths.sumOf { it.points.size }
        val s = simplified.sumOf { it.points.size }
        // Items that gain or keep their point count are skipped. For example, 120 points in and
        // 120 out means no change.
        if (s >= n) continue
        // The id is kept so the simplified item stays the same element. Point totals are counted
        // only for items actually replaced.
        shapeItem(simplified, item, name = item.name, id = item.id)?.let {
            old += item
            new += it
            before += n
            after += s
        }
    }
    if (old.isEmpty()) return
    replace(old, new)
    log("Simplified: $before points down to $after.")
}

// MARK: - Stencil

/** Stencil works on any non-image selection. */
val AppState.canStencil: Boolean get() = shapeSelection.isNotEmpty()

/** Every selected shape gets its middles bridged across its holes; shapes
 * without holes are left alone. Logs when nothing at all has a hole. */
fun AppState.stencilSelection() {
    val items = shapeSelection
    if (items.isEmpty()) return
    stencil(items)?.let {
        replace(it.first, it.second)
        lastStencil = it.first to it.second
        val n = it.third
        log(
            "Stencil: $n middle${if (n == 1) "" else "s"} bridged, " +
                "${if (stencilPerHole == 1) "1 bridge" else "$stencilPerHole bridges"} " +
                "each, ${stencilMm(stencilWidth)} wide."
        )
        return
    }
    log("Nothing to bridge: nothing inside ${if (items.size == 1) "it" else "them"} would fall out.")
}

/** Re-apply the last Stencil with the current width/bridges. Drops itself when
 * a result is no longer in the document. */
fun AppState.restencil() {
    val last = lastStencil ?: return
    val (originals, results) = last
    // Results are compared with equals against the current items. A removed or altered result ends
    // the re-stencil chain, because replace needs them present.
    if (results.isEmpty() || results.any { it !in document.items }) {
        lastStencil = null
        return
    }
    // The stencil is rebuilt from the originals rather than the results, so repeated width changes
    // never stack bridges. On null the previous stencil and its record both stay.
    val next = stencil(originals) ?: return
    replace(results, next.second)
    lastStencil = originals to next.second
}

private fun AppState.stencil(items: List<JobItem>): Triple<List<JobItem>, List<JobItem>, Int>? {
    val old = mutableListOf<JobItem>()
    val new = mutableListOf<JobItem>()
    var middles = 0
    for (item in items) {
        val paths = bedPaths(item)
        // Text is welded before its holes are counted.
        val isText = item.content is ItemContent.Text
        val openHoles = Stencil.holeCount(Stencil.joinSeams(if (isText) AwtShapeOps.weld(paths) else paths))
        if (openHoles == 0) continue
        val result = Stencil.make(AwtShapeOps, paths, stencilWidth, stencilPerHole, isText)
        // Holes are counted only for items actually replaced, so the logged total matches what
        // changed.
        val stenciled = shapeItem(result, item, item.name, id = item.id) ?: continue
        old += item
        new += stenciled
        middles += openHoles
    }
    // The triple holds the replaced originals, their results in the same order, and the total
    // holes bridged.
    return if (old.isEmpty()) null else Triple(old, new, middles)
}

/** "0.5 mm", "2 mm": whole widths drop the trailing ".0". */
fun stencilMm(v: Double): String =
    if (v == Math.rint(v)) "${v.toInt()} mm" else "%.1f mm".format(Locale.US, v)

/**
 * The stencil widths are in millimetres, in ascending order.
 */
val STENCIL_WIDTHS: List<Double> = listOf(0.5, 0.8, 1.0, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0)

fun AppState.convertSelectedTextToShape() {
    val item = selectedItem ?: return
    if (item.content !is ItemContent.Text) return
    val converted = shapeItem(bedPaths(item), item, item.name, id = item.id) ?: return
    replace(listOf(item), listOf(converted))
}

/** Select every visible item that shares a layer with the current selection. */
fun AppState.selectSameLayer() {
    val layers = selectedItems.map { it.layerID }.toSet()
    if (layers.isEmpty()) return
    val ids = document.items.filter { it.layerID in layers && !it.hidden }.map { it.id }.toSet()
    // The current primary selection is kept. Hidden items on those layers are left out even if
    // they were selected.
    setSelection(ids, selection)
}
