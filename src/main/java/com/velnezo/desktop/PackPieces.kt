package com.velnezo.desktop

import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.Nesting
import com.velnezo.core.Point2
import com.velnezo.core.Rect
import com.velnezo.core.Trace
import com.velnezo.core.newId
import com.velnezo.core.relinkingText
import com.velnezo.desktop.platform.AwtImaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Touching edges count as overlap because the comparisons are inclusive. A null rect never
 * overlaps anything.
 */
private fun overlaps(a: Rect, o: Rect): Boolean =
    !a.isNull && !o.isNull &&
        a.minX <= o.maxX && o.minX <= a.maxX &&
        a.minY <= o.maxY && o.minY <= a.maxY

/**
 * Splits the selected items (all items when nothing is selected) into units that pack as one:
 * items sharing a group or whose bounds touch end up in the same unit.
 */
fun AppState.packUnits(): List<List<JobItem>> {
    val targets = selectedItems.ifEmpty { document.items }
    val n = targets.size
    val parent = IntArray(n) { it }
    // Union-find root with path halving.
    fun find(i: Int): Int {
        var k = i
        while (parent[k] != k) { parent[k] = parent[parent[k]]; k = parent[k] }
        return k
    }
    // Each box grows by 0.01 on every side, so items up to 0.02 apart still join the same unit.
    val boxes = targets.map { it.bounds.insetBy(-0.01, -0.01) }
    for (i in 0 until n) for (j in i + 1 until n) {
        val groupBound = targets[i].groupID != null && targets[i].groupID == targets[j].groupID
        // Same group or overlapping boxes merge both roots, so units are joined transitively.
        if (groupBound || overlaps(boxes[i], boxes[j])) parent[find(i)] = find(j)
    }
    // Sorting by root index gives a stable unit order. Items in a unit keep their selection or
    // document order.
    return targets.indices.groupBy { find(it) }.toSortedMap().values.map { idx -> idx.map { targets[it] } }
}

/**
 * Packs the selected items (all items when nothing is selected) onto the sheet to save material,
 * one piece per unit from [packUnits].
 *
 * Copies (when [fillWithCopies] is set) are added as new items with fresh ids. The placement is
 * applied to every item of a unit, so a unit moves as one. The placed items are selected afterwards.
 */
internal suspend fun AppState.packPieces(
    sheet: Rect, gap: Double, turn: Boolean, fillWithCopies: Boolean,
): PackOutcome? {
    if (!requirePro("Packing pieces to save material is part of VelneZo Pro.")) return null
    val units = packUnits()
    if (units.isEmpty()) return null
    val gen = generator()
    // Tracing and packing run on Dispatchers.Default. The document is changed only after this
    // returns.
    val result = withContext(Dispatchers.Default) {
        val pieces = units.map { unit ->
            Nesting.Piece(unit.flatMap { item ->
                val mask = (item.content as? ItemContent.Image)?.let { AwtImaging.alphaMask(it.data, 1200) }
                // Untraceable image items fall back to their vector paths.
                val traced = mask?.let { m ->
                    val c = runCatching { Trace.silhouette(m) }.getOrNull()
                    // An empty or failed silhouette gives null, so the item falls back to its
                    // vector paths.
                    if (c.isNullOrEmpty()) null else Trace.onBed(c, m.height.toDouble() / m.width, item)
                }
                traced ?: gen.paths(item)
            })
        }
        Nesting.pack(pieces, Nesting.Options(
            sheet, gap,
            if (turn) listOf(0.0, 90.0, 180.0, 270.0) else listOf(0.0),
            fillWithCopies,
        ))
    }
    val items = document.items.toMutableList()
    val originalPlaced = HashSet<Int>()
    val finalIDs = LinkedHashSet<String>()
    val copyNumber = HashMap<Int, Int>()
    var docWithGroups = document
    for (p in result.placements) {
        val first = originalPlaced.add(p.piece)
        // The first placement of a piece is the original (copy 1). Later placements count up from
        // 2, 3 and so on.
        if (!first) copyNumber[p.piece] = (copyNumber[p.piece] ?: 1) + 1
        val orig = units[p.piece]
        val n = copyNumber[p.piece] ?: 1
        // Clones get fresh ids, but keep a subject riding together as one: each source group maps
        // to its own fresh group id, named after the original group with the copy number.
        val copyGroups = HashMap<String, String>()
        val moved = ArrayList<JobItem>()
        for (original in orig) {
            var item = original
            if (!first) {
                // Only single-item units get the copy number in the item name. Grouped units get
                // it in the group name.
                val base = if (orig.size == 1) "${item.name} $n" else item.name
                item = item.copy(id = newId(), name = base, groupID = item.groupID?.let { gid ->
                    copyGroups.getOrPut(gid) { val fresh = newId(); docWithGroups.groupName(gid)
                        ?.let { docWithGroups = docWithGroups.withGroupName(fresh, "$it $n") }; fresh } })
            }
            // Move the item's centre through the placement and add its turn.
            val c = p.apply(Point2(item.x + item.width / 2, item.y + item.height / 2))
            // 270 + 180 turns to 450 % 360 = 90.
            item = item.copy(x = c.x - item.width / 2, y = c.y - item.height / 2, rotation = (item.rotation + p.rotation) % 360.0)
            moved.add(item)
            finalIDs.add(item.id)
        }
        if (first) {
            // Original units are updated in place.
            moved.forEach { item -> val i = items.indexOfFirst { it.id == item.id }; if (i >= 0) items[i] = item }
            continue
        }
        items.addAll(moved.relinkingText(orig))
    }
    document = document.copy(items = items, groupNames = docWithGroups.groupNames)
    // Select the placed items.
    if (finalIDs.isNotEmpty()) setSelection(finalIDs, null)
    // Counts are originals placed, copies added and units left unplaced.
    return PackOutcome(originalPlaced.size, result.placements.size - originalPlaced.size, result.unplaced.size)
}
