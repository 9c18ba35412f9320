package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.DitherMethod
import com.velnezo.core.Layer
import com.velnezo.core.LayerMode
import com.velnezo.desktop.AppState
import com.velnezo.desktop.allPresets

@Composable
private fun LayerCard(state: AppState, layer: Layer) {
    var advanced by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // Used when the name is empty, both for display and when saving a blank rename.
    val defaultName = when (layer.mode) {
        LayerMode.FILL -> "Engrave"; LayerMode.LINE -> "Cut / score"; LayerMode.IMAGE -> "Photo"
    }
    fun save(draft: String) {
        // Trimming first means a blank or all-space name falls back to the mode's default. Either
        // way the editor closes.
        state.renameLayer(layer.id, draft.trim().ifEmpty { defaultName }); renaming = false
    }
    Column(
        Modifier.fillMaxWidth().background(BB.panelRaised, RoundedCornerShape(8.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(layer.enabled, { state.setLayerEnabled(layer.id, it) }, Modifier.size(24.dp))
            Box(Modifier.size(10.dp).clip(CircleShape).background(layerColor(layer, state.document)))
            Spacer(Modifier.width(6.dp))
            if (renaming) {
                // This draft lives inside the renaming branch, so it starts again from the current
                // name each time editing opens.
                var draft by remember { mutableStateOf(layer.name) }
                OutlinedTextField(
                    value = draft, onValueChange = { draft = it },
                    singleLine = true,
                    modifier = Modifier.weight(1f).onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (e.key) {
                            Key.Enter, Key.NumPadEnter -> { save(draft); true }
                            Key.Escape -> { renaming = false; true }
                            else -> false
                        }
                    },
                    trailingIcon = {
                        Row {
                            TextButton(onClick = { save(draft) }, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("✓", fontSize = 12.sp) }
                            TextButton(onClick = { renaming = false }, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("✕", fontSize = 12.sp) }
                        }
                    },
                )
            } else {
                Text(
                    layer.name.ifEmpty { defaultName }, Modifier.weight(1f).combinedClickable(onDoubleClick = { renaming = true }) {},
                    fontWeight = FontWeight.Medium,
                )
                TextButton(onClick = { renaming = true }, contentPadding = compactPadding) { Text("✎") }
            }
            Text(layer.mode.label, fontSize = 11.sp, color = BB.secondary)
        }
        // Guide status depends on the exact name "Guide" on a line layer. Renaming it brings back
        // the power, speed and pass fields.
        val guide = layer.mode == LayerMode.LINE && layer.name == "Guide"
        if (guide) {
            Caption("Shows on the bed to line things up. Never burns.")
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                NumberField("Power %", layer.powerPercent, 70) { v -> state.patchLayer(layer.id) { it.copy(powerPercent = v) } }
                NumberField("Speed mm/min", layer.speed, 96) { v -> state.patchLayer(layer.id) { it.copy(speed = v) } }
                NumberField("Passes", layer.passes, 56) { v -> state.patchLayer(layer.id) { it.copy(passes = v) } }
            }
            if (layer.mode != LayerMode.LINE) {
                // Line density, shown as lines per inch.
                val preset = Layer.Detail.entries.firstOrNull { kotlin.math.abs(it.interval - layer.lineInterval) < 0.0005 }
                // 25.4 mm per inch turns the interval in mm into lines per inch, e.g. 0.1 mm gives
                // 254. The 0.01 floor keeps a zero interval from dividing by zero and caps the
                // display at 2540.
                val lpi = Math.round(25.4 / maxOf(layer.lineInterval, 0.01)).toInt()
                var custom by remember { mutableStateOf(false) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SingleChoiceSegmentedButtonRow(Modifier.weight(1f)) {
                        Layer.Detail.entries.forEachIndexed { i, d ->
                            SegmentedButton(
                                selected = preset == d,
                                onClick = { state.patchLayer(layer.id) { it.copy(lineInterval = d.interval, hatchAngle = d.angle) } },
                                shape = SegmentedButtonDefaults.itemShape(i, Layer.Detail.entries.size),
                            ) { Text(d.label) }
                        }
                    }
                    Box {
                        TextButton(onClick = { custom = true }, contentPadding = compactPadding) {
                            // The arrow marks that the current interval matches none of the
                            // presets.
                            Text(if (preset == null) "Custom ▾" else "Custom")
                        }
                        DropdownMenu(expanded = custom, onDismissRequest = { custom = false }) {
                            // Zero or negative entries are ignored. 254 lines per inch stores 25.4
                            // / 254 = 0.1 mm. Only the interval changes here, while the preset
                            // buttons also set the hatch angle.
                            NumberField("Lines per inch", lpi.toDouble(), 96) { v ->
                                if (v > 0) state.patchLayer(layer.id) { it.copy(lineInterval = 25.4 / v) }
                            }
                        }
                    }
                }
                if (preset == null) {
                    Text("Custom: $lpi lines per inch", fontSize = 11.sp, color = BB.secondary)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only presets of this layer's mode are offered. The button is hidden when none
                // match.
                val presets = state.allPresets.filter { it.mode == layer.mode }
                if (presets.isNotEmpty()) {
                    var open by remember { mutableStateOf(false) }
                    Box {
                        TextButton(onClick = { open = true }, contentPadding = compactPadding) { Text("Load preset ▾") }
                        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                            presets.forEach { p ->
                                DropdownMenuItem(text = { Text(p.name) }, onClick = {
                                    state.applyPreset(layer.id, p); open = false
                                })
                            }
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { advanced = !advanced }, contentPadding = compactPadding) {
                    Text(if (advanced) "Hide advanced" else "Advanced ▾")
                }
            }
            if (advanced) {
                if (layer.mode == LayerMode.FILL) {
                    Caption("Scan angle")
                    SingleChoiceSegmentedButtonRow {
                        listOf(0.0 to "Horizontal", 90.0 to "Vertical", 45.0 to "Diagonal").forEachIndexed { i, (a, name) ->
                            SegmentedButton(selected = layer.hatchAngle == a,
                                onClick = { state.patchLayer(layer.id) { it.copy(hatchAngle = a) } },
                                shape = SegmentedButtonDefaults.itemShape(i, 3)) { Text(name) }
                        }
                    }
                    Toggle("Cross-hatch (second pass at 90°)", layer.crossHatch) { v -> state.patchLayer(layer.id) { it.copy(crossHatch = v) } }
                }
                if (layer.mode == LayerMode.IMAGE && layer.dither == DitherMethod.THRESHOLD) {
                    Caption("Threshold: ${layer.threshold}")
                    // The slider keeps the threshold between 10 and 245.
                    Slider(layer.threshold, { v -> state.patchLayer(layer.id) { it.copy(threshold = v) } }, valueRange = 10f..245f)
                }
                // Line layers don't get this toggle.
                if (layer.mode != LayerMode.LINE) Toggle("Burn both directions (faster)", layer.bidirectional) { v -> state.patchLayer(layer.id) { it.copy(bidirectional = v) } }
                Toggle("Air assist", layer.airAssist) { v -> state.patchLayer(layer.id) { it.copy(airAssist = v) } }
                Toggle("Constant power (M3): best for cutting", layer.constantPower) { v -> state.patchLayer(layer.id) { it.copy(constantPower = v) } }
                Toggle("Pause after this layer", layer.pauseAfter) { v -> state.patchLayer(layer.id) { it.copy(pauseAfter = v) } }
                // Removes a redundant layer, but never the only one.
                if (state.document.layers.size > 1)
                    TextButton(onClick = { state.deleteLayer(layer.id) }) { Text("Delete layer", color = BB.stop) }
            }
        }
    }
}

// ---- the Optimize check ----

private enum class Severity { OK, WARNING, DANGER }

/**
 * One result of the check, pairing a severity with the text shown for it.
 */
private data class Finding(val severity: Severity, val message: String)
