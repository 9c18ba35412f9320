/*
 * Lays out one layer's settings card. It has a lines-per-inch menu, a material preset menu beside
 * a More…/Less toggle, a scan-angle segment row, and controls for cross-hatching, pass count and
 * bidirectional scanning. Every control builds a new Layer from the current one with copy or
 * applying and hands it to set. The card keeps only the two menu open flags of its own, and every
 * value it shows is read back from layer or lpi. Picking a preset makes a second call, to
 * state.photosNegative, after the layer update.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.Layer
import com.velnezo.desktop.AppState
import com.velnezo.desktop.isLightMarking

/**
 * Every control here writes back a copy of layer through set rather than changing layer in place.
 */
@Composable
fun LayerCard(layer: Layer, state: AppState) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        // Each menu's open flag is remembered per row, so the lpi menu and the preset menu open
        // independently.
        var lpiOpen by remember { mutableStateOf(false) }
        Box {
            // Clicking only sets lpiOpen. The field and help text sit inside the DropdownMenu, so
            // they are composed only while the menu is expanded.
            TextButton(onClick = { lpiOpen = true }) { Text("$lpi lpi", color = BB.secondary, fontSize = 11.sp) }
            DropdownMenu(expanded = lpiOpen, onDismissRequest = { lpiOpen = false }) {
                // The fixed 280 dp width makes the long help text wrap inside the menu instead of
                // stretching it.
                Column(Modifier.padding(12.dp).width(280.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Out-of-range entries are clamped to 50–1000 lpi before conversion. For
                    // example, 254 lpi gives 25.4 / 254 = 0.1 mm, and 170 lpi gives 0.14941… which
                    // is stored as 0.1494.
                    NumberField("Lines per inch", lpi.toDouble(), 120,
                        onChange = {
                            val v = it.coerceIn(50.0, 1000.0)
                            // Stored as the line interval in mm (25.4 mm per inch), rounded to 4 decimals
                            set(layer.copy(lineInterval = Math.round(25.4 / v * 10000) / 10000.0))
                        })
                    Text("How close together the laser's passes are. More lines: darker, smoother and slower. Fewer: lighter and faster. " +
                        "Fast is 170, Normal 254, Fine 363. On a strong laser, more lines at lower power gives darker color with less depth.",
                        fontSize = 11.sp, color = BB.secondary)
                }
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        var open by remember { mutableStateOf(false) }

        // The preset menu appears only when material is non-null. The "More…" toggle beside it is
        // always shown.
        material?.let { mat ->
            Box {
                // The label names the non-null material. Each preset in the list is applied
                // through its own material, not this label.
                OutlinedButton(onClick = { open = true }) { Text("$mat presets  ▾", fontSize = 11.sp) }
                // Each entry truncates power and speed with toInt, so a preset at 42.9% and 1500.7
                // reads "… — 42% @ 1500".
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // Picking a preset applies it to this layer and closes the menu. It then
                    // passes isLightMarking for that preset's material, with this layer's id, to
                    // state.photosNegative.
                    presets.forEach { preset ->
                        DropdownMenuItem(
                            text = { Text("${preset.material} — ${preset.powerPercent.toInt()}% @ ${preset.speed.toInt()}") },
                            onClick = {
                                set(layer.applying(preset))
                                open = false
                                state.photosNegative(isLightMarking(state, preset.material), layer.id)
                            }
                        )
                    }
                }
            }
        }

        // Advanced settings toggle
        TextButton(onClick = { advanced = !advanced }, modifier = Modifier.fillMaxWidth(0.6f),
            contentPadding = PaddingValues(horizontal = 8.dp)) {
            // This is read after the flip, so the label names what the next click does: "More…"
            // while collapsed and "Less" while expanded.
            Text(if (advanced) "Less" else "More…", color = BB.secondary, fontSize = 11.sp)
        }
    }

    // Scan angle 0/45/90/135 — segmented
    SingleChoiceSegmentedButtonRow(Modifier.width(248.dp)) {
        // A segment is selected only when scanAngle exactly equals one of these four values. Any
        // other stored angle leaves no segment highlighted. The index and count of 4 give each end
        // segment its rounded shape.
        listOf(0.0, 45.0, 90.0, 135.0).forEachIndexed { index, angle ->
            SegmentedButton(
                selected = layer.scanAngle == angle,
                onClick = { set(layer.copy(scanAngle = angle)) },
                shape = SegmentedButtonDefaults.itemShape(index, 4),
                label = { Text("${angle.toInt()}°", fontSize = 11.sp) }
            )
        }
    }

    // Each toggle or drag produces its own set call with a one-field copy. Cross-hatch, passes and
    // direction are never updated together.
    Checkbox(checked = layer.crossHatch, onCheckedChange = { set(layer.copy(crossHatch = it)) })
    // With the range 1–10 and 8 steps, the slider has 10 stops at whole numbers, so toInt gets
    // 1.0…10.0 and drops nothing. A drag calls set once for each stop it crosses.
    Slider(value = layer.passes.toFloat(), onValueChange = { set(layer.copy(passes = it.toInt())) }, valueRange = 1f..10f, steps = 8)
    // The new checked value is stored directly, and the box redraws from layer.bidirectional once
    // the copy is set.
    Checkbox(checked = layer.bidirectional, onCheckedChange = { set(layer.copy(bidirectional = it)) })
}
