package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Polyline
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Rotate90DegreesCcw
import androidx.compose.material.icons.filled.Rotate90DegreesCw
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.ItemContent
import com.velnezo.desktop.AppState
import com.velnezo.desktop.isMultiSelection
import com.velnezo.desktop.packAndFrame
import com.velnezo.desktop.startEditingPoints
import com.velnezo.desktop.ungroupSelection

// ---------- Inspector ----------

@Composable
fun Inspector(state: AppState, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(BB.panel)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A multi-selection gets only its own inspector. Everything below is for a single object.
        if (state.isMultiSelection) {
            MultiSelectionInspector(state)
            return@Column
        }
        val item = state.selectedItem
        if (item == null) {
            Text("Select an object to edit it.", color = BB.secondary)
            // No selection but a non-empty design: offer the whole-design tools.
            if (state.document.items.isNotEmpty()) {
                SectionLabel("Whole design")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(
                        onClick = { state.rotateDesign(90.0) },
                        contentPadding = compactPadding,
                    ) {
                        // The null description is because the button text already labels it.
                        Icon(Icons.Filled.Rotate90DegreesCw, contentDescription = null)
                        Text(" Turn everything right", maxLines = 1)
                    }
                    OutlinedButton(
                        onClick = { state.rotateDesign(-90.0) },
                        contentPadding = compactPadding,
                    ) {
                        Icon(Icons.Filled.Rotate90DegreesCcw, contentDescription = null)
                        Text(" left", maxLines = 1)
                    }
                }
                Caption("Turns everything together, keeping the layout. Then Center design here and Frame.")
                // Packing is offered only when there are at least two items.
                if (state.document.items.size > 1) {
                    PackButton(state)
                }
            }
            return@Column
        }

        SectionLabel("Object")
        // Keyed on item.id so that picking another object reloads the field. While the same object
        // stays selected, the field keeps what the user typed and sends each edit on through
        // rename.
        var name by remember(item.id) { mutableStateOf(item.name) }
        OutlinedTextField(
            value = name,
            onValueChange = {
                name = it
                state.rename(item, it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true,
        )
        val text = item.content as? ItemContent.Text
        if (text != null) {
            // Keyed on item.id, like the name field, so the typed text survives recomposition but
            // resets when the selection changes.
            var t by remember(item.id) { mutableStateOf(text.text) }
            OutlinedTextField(value = t, onValueChange = { t = it; state.updateText(text, it) }, modifier = Modifier.fillMaxWidth(), label = { Text("Text") })
            FontPicker(text.fontName) { state.updateFont(text, it) }
            TextStyleRow(state, item, text)
            // Text placed on a path gets the on-shape rows instead of the line and curve rows.
            val tp = item.textStyle.onPath
            if (tp != null) {
                OnShapeRows(state, tp)
            } else {
                // Line controls appear only when the text has more than one line.
                if (text.text.contains('\n')) LinesRow(state, item, text)
                CurveRow(state, item, text)
            }
            OutlinedButton(onClick = { state.weldSelectedText() }, contentPadding = compactPadding) {
                Icon(Icons.Filled.Settings, contentDescription = null)
                Text(" Join letters into one shape")
            }
            Caption("For cutting out words: overlapping letters become one shape.")
        }

        // Shown for pen items and for shapes that have points. Text that follows a path is left
        // out even when it has points.
        if (item.pen != null || (state.shapePointCount(item) > 0 && item.textStyle.onPath == null)) {
            val editing = state.editingPointsID == item.id
            if (state.canEditPoints(item)) {
                OutlinedButton(
                    onClick = { if (editing) state.stopEditingPoints() else state.startEditingPoints() },
                    contentPadding = compactPadding,
                ) {
                    Icon(
                        if (editing) Icons.Filled.Check else Icons.Filled.Polyline,
                        contentDescription = null,
                    )
                    Text(if (editing) " Done editing" else " Edit points", maxLines = 1)
                }
            }
            // When the shape has too many points to edit, there is no button, so this caption is
            // the only guidance.
            Caption(
                when {
                    !state.canEditPoints(item) -> "This shape has ${state.shapePointCount(item)} points, too many to edit one by one. Simplify it first (Shape menu)."
                    editing -> "Click a point or line to pick it, and drag to reshape. Drag empty space to pick several. Esc when done."
                    else -> "Double-click it (or Edit points) to reshape it point by point."
                },
            )
        }

        // Burn-as: per-object choice of how this artwork is burned.
        // Images don't offer it.
        if (item.content !is ItemContent.Image) {
            // A null from burnAs hides the picker for this object.
            state.burnAs(item)?.let { current ->
                BurnAsPicker(current) { state.applyBurnAs(it) }
            }
        }

        LayerPicker(state, item)

        SectionLabel("Arrange")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Icon-only buttons have no text, so their content description is their only label.
            IconButton(onClick = { state.rotateSelection(90.0) }) {
                Icon(Icons.Filled.Rotate90DegreesCw, contentDescription = "Turn right")
            }
            // Both flip buttons share one icon. Only the content description tells them apart.
            IconButton(onClick = { state.flipSelection(horizontal = true) }) {
                Icon(Icons.Filled.Flip, contentDescription = "Flip side to side")
            }
            IconButton(onClick = { state.flipSelection(horizontal = false) }) {
                Icon(Icons.Filled.Flip, contentDescription = "Flip up and down")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { state.centerSelectionOnBed() }, contentPadding = compactPadding) {
                Icon(Icons.Filled.CenterFocusStrong, contentDescription = null)
                Text(" Center bed", maxLines = 1)
            }
            OutlinedButton(
                onClick = { state.centerSelectionOnLaser() },
                enabled = state.isConnected && state.status != null,
                contentPadding = compactPadding,
            ) {
                Icon(Icons.Filled.CenterFocusStrong, contentDescription = null)
                Text(" Center laser", maxLines = 1)
            }
        }
        if (item.groupID != null) {
            TextButton(onClick = { ungroupSelection(state) }, contentPadding = compactPadding) {
                Icon(Icons.Filled.Link, contentDescription = null)
                Text(" Ungroup")
            }
        }

        // Slider spans -90..90 degrees. The step buttons move it by 1 degree.
        NumberField("Angle °", item.rotation, whole = 90, step = 1) { state.setRotation(it) }
        SizeSection(state)
        SectionLabel("Position (mm from front-left)")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each field changes one axis and passes the item's current value for the other. The
            // slider spans -80..80 mm and the step buttons move it by 2 mm.
            NumberField("X", item.x, whole = 80, step = 2) { state.moveTo(state.selectedIndex, it, item.y) }
            NumberField("Y", item.y, whole = 80, step = 2) { state.moveTo(state.selectedIndex, item.x, it) }
        }

        CopiesSection(state)
        CutOutlineSection(state)

        (item.content as? ItemContent.Image)?.let { photo ->
            PhotoSection(state, item, photo)
        }

        HorizontalDivider(color = BB.line)
        OutlinedButton(onClick = { state.deleteSelection() }) {
            Icon(Icons.Filled.Delete, contentDescription = null)
            Text(" Delete object")
        }
    }
}

@Composable
fun SectionLabel(text: String) {
    // Upper-cased with wide letter spacing so section headings stand apart from the captions.
    Text(
        text.uppercase(),
        color = BB.secondary,
        fontSize = 11.sp,
        letterSpacing = 0.5.sp,
    )
}

@Composable
fun Caption(text: String) {
    Text(text, color = BB.secondary, fontSize = 10.sp)
}

/** Label with step buttons and a slider. */
@Composable
private fun NumberField(label: String, value: Double, whole: Int, step: Int, onValueChange: (Double) -> Unit) {
    var static by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each press sends value - step, computed from the value this field was composed with.
            HoldLayerButton(
                tooltip = "Move $label down",
                icon = Icons.Filled.Remove,
                enabled = true,
                data = "down",
                onBegin = { static = true },
                onEnd = { static = false },
                onAction = { onValueChange(value - step) },
            )
            Text(
                label,
                color = BB.secondary,
                fontSize = 11.sp,
                modifier = Modifier.width(64.dp).semantics {
                    contentDescription = "$label value"
                    stateDescription = value.asMillimetrePosition()
                },
            )
            HoldLayerButton(
                tooltip = "Move $label up",
                icon = Icons.Filled.Add,
                enabled = true,
                data = "up",
                onBegin = { static = true },
                onEnd = { static = false },
                onAction = { onValueChange(value + step) },
            )
        }
        Slider(
            value = value.toFloat(),
            onValueChange = { onValueChange(it.toDouble()) },
            valueRange = -whole.toFloat()..whole.toFloat(),
            modifier = Modifier.padding(end = 14.dp).semantics {
                contentDescription = label
                stateDescription = value.asMillimetrePosition()
            },
        )
    }
}

@Composable
private fun PackButton(state: AppState) {
    // Also disabled when the state reports that packing isn't possible.
    OutlinedButton(
        onClick = { packAndFrame(state.captured) },
        enabled = state.canPack,
        contentPadding = compactPadding,
    ) {
        Icon(Icons.Filled.GridView, contentDescription = null)
        Text(" Pack to sheet, fill gaps & frame")
    }
}
