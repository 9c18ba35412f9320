/*
 * Holds three cards of the part panel. PartTabsRow adds or clears tabs on the selection.
 * CopiesSection sets how many copies of the selected shapes to make, through a number field,
 * buttons and a slider; while the slider is dragged, a draft count is kept in state and committed
 * on release. BoxAroundRow adds an outline at a given margin or, when an outline is already
 * selected, moves it to that margin. Each card reads the selection on every composition and sends
 * edits back through AppState methods.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnezo.desktop.Align
import com.velnezo.desktop.AppState
import com.velnezo.desktop.align
import com.velnezo.desktop.canDistribute
import com.velnezo.desktop.canGroup
import com.velnezo.desktop.canUngroup
import com.velnezo.desktop.centerSelectionGroupOnBed
import com.velnezo.desktop.distribute
import com.velnezo.desktop.groupSelection
import com.velnezo.desktop.selectedGroup
import com.velnezo.desktop.selectedItems
import com.velnezo.desktop.ungroupSelection

@Composable
private fun PartTabsRow(state: AppState) {
    // Both tab buttons stay disabled while nothing is selected.
    val able = state.selectedItems.isNotEmpty()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = { state.addTabsToSelection() }, enabled = able,
            contentPadding = compactPadding) { Text("Add tabs") }
        OutlinedButton(onClick = { state.clearTabsOnSelection() }, enabled = able,
            contentPadding = compactPadding) { Text("Clear tabs") }
    }
}

/**
 * The quantity card: how many copies of the selected part to make.
 */
@Composable
private fun CopiesSection(state: AppState) {
    // The selection's shape ids. An empty list disables the buttons below.
    val picked = state.selectedItems
    val ids = picked.map { it.shapeId }
    SectionLabel("Copies on the bed")
    // Set while the slider is dragged; null the rest of the time.
    val count = (state.copiesDragDraftCells
        ?: ids.firstOrNull()?.let { state.document.copiesCells(it) } ?: 1).coerceAtLeast(1)
    // The count comes from the drag draft if there is one, else from the first selected shape's
    // cells, else 1, and is never below 1. With nothing selected and no drag, it shows 1.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // onEdit passes the difference from the shown count, not the typed number. For example, if
        // the shown count is 3 and the user types 5, setCopies receives 2.
        NumericField(count.toDouble(), onEdit = { v -> state.setCopies(ids, v.toInt() - count) },
            width = 64.dp, step = 1.0, decimals = 0)
        cellSpacer()
        // setCopies with a step name and a function maps each shape's count to a new one, here n
        // to n + 1.
        OutlinedButton(enabled = ids.isNotEmpty(), onClick = { state.setCopies(ids, "Add a copy") { it + 1 } },
            contentPadding = compactPadding) { Text("Copy") }
    }
    Caption("Left click is that many of this one. Dragging spreads them out along the bed.")
    // An explicit arrangement overrides the columns above, so offer the way back.
    if (ids.any { state.document.draftPlacement(it) != null })
        TextButton(enabled = ids.isNotEmpty(), onClick = { state.setDraftPlacement(ids, null) }) { Text("Reset the spacing") }

    // The label reads just this one at 1 and the number of copies otherwise. The slider runs from
    // 1 to 24, with ticks at 2, 6, 10 and 16.
    Slider((if (count == 1) "just this one" else "$count at once")
        + if (count > 24) ". More copies, fewer cuts" else "",
        count.toDouble(), 1.0, 24.0, { it in 2 .. 23 }, { next ->
            // The column's values with the one being dragged swapped for the candidate.
            val columns = state.document.shapesForLayer("Cut").map { p ->
                if (p.shapeId == ids.firstOrNull()) next else state.document.copiesCells(p.shapeId)
            }
            // The draft is stored before the fill is computed, so the label follows the candidate
            // during the drag. The result is the fill's row count, or 0 when optimiseFill returns
            // null.
            state.copiesDragDraftCells = next; state.document.optimiseFill(columns)?.layout?.rows ?: 0
        }, {
            // Read the draft before clearing it, so that count falls back to the document's value.
            // A release with no drag leaves the draft null and commits nothing.
            val cells = state.copiesDragDraftCells
            state.copiesDragDraftCells = null
            // Committed as one step named Copies, which sets every selected shape to the dragged
            // count.
            if (cells != null) state.setCopies(ids, "Copies") { cells }
        }, Modifier, listOf(2, 6, 10, 16), true) { "${it.toInt()}" }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Unlike the count controls above, this copies the selection itself through
        // duplicateSelection.
        OutlinedButton(enabled = ids.isNotEmpty(), onClick = { state.duplicateSelection(toBed = true) },
            contentPadding = compactPadding) { Text("Copy the selection across the bed") }
        // Shown only when there is more than one copy; the button sets every selected shape's
        // count back to 1.
        if (count > 1) {
            cellSpacer()
            TextButton(enabled = ids.isNotEmpty(), onClick = { state.setCopies(ids, "Remove copies") { 1 } }) { Text("Remove all but one") }
        }
    }
}

/**
 * One "Box around" row for the given [margin]. If the selection is already an outline
 * around a part, the button offers to move that edge to this size instead.
 */
@Composable
private fun BoxAroundRow(state: AppState, margin: Double) {
    // The selection's shape ids. When the list is empty, the button below is disabled.
    val ids = state.selectedItems.map { it.shapeId }
    // One selected outline is enough to switch the whole row to moving the edge.
    val replace = ids.any { state.document.isEdgeFor(it) }
    // With an outline selected and a margin of 2, the button reads Move edge to followed by
    // fmtMm's text for 2, and the step is named Move edge by with the same text.
    val title = if (replace) "Move edge" else "Box around"
    // The margin text is recomputed only when margin changes.
    val marginText by remember(margin) { derivedStateOf { fmtMm(margin) } }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Without replace, the step is named just Box around, with no margin in its name.
        OutlinedButton(
            onClick = { state.setOutlineOffsets(ids, Offset.relative(ids, margin), if (replace) "$title by $marginText" else title) },
            enabled = ids.isNotEmpty(),
            contentPadding = compactPadding,
        ) { Text(if (replace) "$title to $marginText" else "$title $marginText") }
    }
}
