package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Polyline
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import com.velnezo.core.ItemContent
import com.velnezo.desktop.AppState
import com.velnezo.desktop.isMultiSelection
import com.velnezo.desktop.startEditingPoints

// Design tool strip: a column of tool buttons for select, edit points, pen,
// rectangle, circle and text.
@Composable
fun DesignToolStrip(state: AppState) {
    val editing = state.editingPointsID != null
    // Stays true while editing so the button can still end editing; a multi-selection never enters
    // points editing.
    val canStartEditing = editing ||
        (!isMultiSelection(state) && state.selectedItem?.let { item ->
            // Text items and items with editable points can enter points editing.
            item.content is ItemContent.Text || state.canEditPoints(item)
        } == true)

    Column(
        Modifier
            .width(44.dp)
            .fillMaxHeight()
            .background(BB.panel)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Select leaves points editing and drops any pen drawing in progress, so Select shows as
        // on afterwards.
        val selectAction = remember(state) {
            { state.stopEditingPoints(); if (state.isDrawing) state.cancelPen() }
        }
        // scaleX = -1 mirrors the icon left to right.
        Tool("Select", Icons.Default.NearMe,
            on = !state.isDrawing && !editing, help = "Select: click things to move, resize and turn them",
            iconModifier = Modifier.scale(scaleX = -1f, scaleY = 1f),
            action = selectAction)
        // editing is a remember key because the lambda reads it; without it a stale value would
        // make the button start editing when it should stop.
        val editAction = remember(editing, state) {
            { if (editing) state.stopEditingPoints() else startEditingPoints(state) }
        }
        Tool("Edit points", Icons.Default.Polyline, on = editing,
            help = "Edit points: reshape what's selected, point by point",
            enabled = canStartEditing,
            action = editAction)
        val penAction = remember(state) {
            { if (state.isDrawing) state.cancelPen() else state.startPen() }
        }
        Tool("Pen", Icons.Default.Edit,
            on = state.isDrawing, help = "Pen: click to draw lines and curves",
            action = penAction)
        // Divider between mode tools above and add tools below.
        Box(Modifier.width(28.dp).height(1.dp).background(BB.line))
        // addShape(false) adds a rectangle and addShape(true) adds a circle.
        val rectangleAction = remember(state) { { state.addShape(false) } }
        // Add actions are one-shot, so on is always false and they never show as active.
        Tool("Rectangle", Icons.Default.CropSquare,
            on = false, help = "Add a rectangle", action = rectangleAction)
        val circleAction = remember(state) { { state.addShape(true) } }
        Tool("Circle", Icons.Default.RadioButtonUnchecked,
            on = false, help = "Add a circle", action = circleAction)
        val textAction = remember(state) { { state.addText("Text") } }
        Tool("Text", Icons.Default.TextFields,
            on = false, help = "Add text", action = textAction)
    }
}
