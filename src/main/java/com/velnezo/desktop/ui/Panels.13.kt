package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.velnezo.desktop.AppState
import com.velnezo.desktop.duplicateSelection
import com.velnezo.desktop.packUnits

@Composable
private fun CopiesSection(state: AppState) {
    // Start from the grid values saved in the prefs.
    var cols by remember { mutableStateOf(state.prefs.getDouble("gridColumns", 3.0)) }
    // remember reads the prefs only on first composition, so pref changes made elsewhere show up
    // only after the section re-enters composition.
    var rows by remember { mutableStateOf(state.prefs.getDouble("gridRows", 2.0)) }
    var gap by remember { mutableStateOf(state.prefs.getDouble("gridSpacing", 5.0)) }
    // This is recomputed on every recomposition; zero units from packUnits also counts as not one
    // piece, so the button then offers packing all pieces.
    val onePiece = packUnits(state).size == 1

    SectionLabel("Copies")
    OutlinedButton(onClick = { duplicateSelection(state) }, contentPadding = compactPadding) {
        Text("Duplicate")
    }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each edit updates the local state so the field redraws, and writes the pref so the
        // section starts from the new value next time.
        NumberField("Columns", cols, width = 76) {
            cols = it
            state.prefs.putDouble("gridColumns", it)
        }
        NumberField("Rows", rows, width = 70) {
            rows = it
            state.prefs.putDouble("gridRows", it)
        }
        NumberField("Gap mm", gap, width = 70, decimals = 1) {
            gap = it
            state.prefs.putDouble("gridSpacing", it)
        }
    }
    // Lay out a columns x rows grid, or fill the bed with copies, both using the gap.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // toInt truncates toward zero, so 3.7 columns makes a 3-column grid and any value below 1
        // becomes 0.
        OutlinedButton(onClick = {
            state.makeGrid(cols.toInt(), rows.toInt(), gap)
        }, contentPadding = compactPadding) {
            Text("Grid")
        }
        OutlinedButton(onClick = { state.fillBed(gap) }, contentPadding = compactPadding) {
            Text("Fill bed")
        }
    }
    // A single piece packs its copies by shape; otherwise all pieces are packed.
    PackButton(state, if (onePiece) "Pack copies by shape…" else "Pack the pieces…", onePiece)
    Caption(if (onePiece) "Pack copies by shape tucks copies into each other, so more fit on your board."
        else "Pack the pieces fits them close together by their real shapes, so less of your board is wasted.")
}
