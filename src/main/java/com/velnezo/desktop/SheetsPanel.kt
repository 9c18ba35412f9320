package com.velnezo.desktop

import com.velnezo.core.Document
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.LayerMode
import com.velnezo.core.Shapes
import com.velnezo.core.Sheets
import com.velnezo.desktop.platform.AwtShapeOps

/// Sheet goods: pieces are assigned to numbered sheets. The `sheetsEnabled`
/// preference turns the panel on, but any document that already HAS sheets shows the
/// panel regardless.

/// Is the sheets action block visible right now?
val AppState.showSheets: Boolean
    get() = sheetsEnabled || document.sheetCount > 0

/// The document actually sent to Prepare: filtered to one sheet when the sheets panel
/// has a filter chosen (job one sheet at a time); the whole job otherwise.
val AppState.jobDocument: Document
    get() {
        val f = sheetFilter ?: return document
        return document.copy(items = document.items.filter { it.sheet == f })
    }

/// Add another sheet to the job.
fun AppState.addSheet() { document = document.copy(sheetCount = document.sheetCount + 1) }

/// Remove sheet `n` (1-based). Pieces on it return to "no sheet"; later sheets renumber.
fun AppState.removeSheet(n: Int) {
    // An out-of-range sheet number changes nothing.
    if (n < 1 || n > document.sheetCount) return
    document = document.copy(
        items = document.items.map { item ->
            val s = item.sheet
            when {
                s == null -> item
                s == n -> item.copy(sheet = null)
                // Later sheets shift down to keep numbering contiguous; removing sheet 2 of 4
                // turns 3 into 2 and 4 into 3.
                s > n -> item.onSheet(s - 1)
                else -> item
            }
        },
        sheetCount = document.sheetCount - 1,
    )
    sheetFilter = sheetFilter?.let { if (it == n) null else if (it > n) it - 1 else it }
    // Issues refer to the old sheet assignments, so they are dropped rather than shown stale.
    sheetIssues = emptyList()
}

/// Move sheet `n` by `by` rows in the list, which shows the front (highest) sheet at the top: -1 swaps it
/// with sheet `n + 1`, +1 with sheet `n - 1`; their pieces trade numbers. Nothing moves past either end.
fun AppState.moveSheet(n: Int, by: Int) {
    val to = n - by
    if (n < 1 || n > document.sheetCount || to < 1 || to > document.sheetCount || to == n) return
    document = document.copy(items = document.items.map { item ->
        when (item.sheet) {
            n -> item.onSheet(to)
            to -> item.onSheet(n)
            else -> item
        }
    })
    // A one-sheet filter follows its sheet to the new number.
    sheetFilter = when (sheetFilter) { n -> to; to -> n; else -> sheetFilter }
    // Issues refer to the old sheet numbers, so they are dropped rather than shown stale.
    sheetIssues = emptyList()
}

/// The name of sheet `n`'s outline item, which Make sheet outlines replaces.
private fun outlineName(n: Int?) = "Sheet $n outline"

/// A sheet's outline is named after its sheet, so it takes the new number's name with it.
private fun JobItem.onSheet(n: Int) = copy(sheet = n, name = if (name == outlineName(sheet)) outlineName(n) else name)

/// Move the selection onto sheet `n` (null = off the sheets).
fun AppState.putSelectionOnSheet(n: Int?) {
    val ids = selectedIDs
    if (ids.isEmpty()) return
    document = document.copy(items = document.items.map { if (it.id in ids) it.copy(sheet = n) else it })
    sheetIssues = emptyList()
}

/// Select everything on sheet `n` (for a quick "see what's on this sheet" / move).
fun AppState.selectSheet(n: Int) {
    val ids = document.items.filter { it.sheet == n }.map { it.id }.toSet()
    // An empty sheet leaves the current selection untouched.
    if (ids.isNotEmpty()) setSelection(ids)
}

/// The engine-facing pieces: every visible job item assigned to a sheet, with its cut outline
/// in bed space (the stored override if present, else the item's own paths).
private val AppState.sheetPieces: List<Sheets.Piece>
    get() = document.items.mapNotNull { item ->
        val n = item.sheet?.takeIf { !item.hidden } ?: return@mapNotNull null
        // Hidden and unassigned items never reach the engine.
        Sheets.Piece(item.id, item.name, n, item.clipOnBed ?: bedPaths(item))
    }

/// Run the sheet check: log a summary and keep the per-piece issues for the UI.
fun AppState.checkSheets() {
    sheetIssues = Sheets.check(sheetPieces, AwtShapeOps)
    log(
        if (sheetIssues.isEmpty()) "Sheets look good: every piece has wood under it."
        else "Sheets: ${sheetIssues.size} thing${if (sheetIssues.size == 1) "" else "s"} to look at (in the Sheets list)."
    )
}

/// Replace each sheet's outline item with a fresh one on the cut ("Line") layer,
/// built from the pieces on that sheet.
fun AppState.makeSheetOutlines() {
    val pieces = sheetPieces
    val lineLayer = layerID(LayerMode.LINE)
    var items = document.items
    var made = 0
    // Runs at least once, so sheet 1 is still rebuilt when the document has zero sheets.
    for (s in 1..maxOf(1, document.sheetCount)) {
        val label = outlineName(s)
        // Leaves out the sheet's old outline, so a rebuild traces only the real pieces and doesn't
        // grow from its own previous outline.
        val others = pieces.filter { it.sheet == s && it.name != label }
        // The old outline is removed even when no new one is made below, so an emptied sheet loses
        // its stale outline.
        items = items.filter { !(it.sheet == s && it.name == label) }
        val ring = Sheets.outline(others, AwtShapeOps)
        val b = Shapes.bounds(ring)
        if (ring.isEmpty() || b.isNull) continue
        items = items + JobItem(
            layerID = lineLayer, name = label, content = ItemContent.Shape(Shapes.normalised(ring)),
            x = b.minX, y = b.minY, width = b.width, height = b.height, sheet = s,
        )
        made++
    }
    // Written once, so the document changes in a single step.
    document = document.copy(items = items)
    log("Cut outlines made for $made sheet${if (made == 1) "" else "s"}. Check the cut layer's settings for your wood.")
}
