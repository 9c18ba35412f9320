/*
 * Builds the size section for the current selection: a mm/in switch, width and height fields, a
 * keep-proportions switch and, for a single item with a corner radius, a rounding field. Values
 * are shown divided by unit, and typed values are multiplied back to mm. Each edit scales every
 * selected item through updateSelectedItems and applies the result as one named step. Nothing is
 * drawn when getSelectionBounds returns null.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState
import com.velnezo.desktop.getSelectedItems
import com.velnezo.desktop.getSelectionBounds

@Composable
private fun SizeSection(state: AppState) {
    val box = getSelectionBounds(state) ?: return
    // Unit and proportion choices are saved to prefs on every change, so they persist.
    var inches by remember { mutableStateOf(state.prefs.getBoolean("sizeInches", true)) }
    var keep by remember { mutableStateOf(state.prefs.getBoolean("sizeKeepProportions", true)) }
    // Example: 2 in × 25.4 gives 50.8 mm stored.
    val unit = if (inches) 25.4 else 1.0 // mm per display unit

    SectionLabel("Size")
    SingleChoiceSegmentedButtonRow {
        listOf("mm" to false, "in" to true).forEachIndexed { i, (lab, isIn) ->
            SegmentedButton(
                selected = inches == isIn, onClick = { inches = isIn; state.prefs.putBoolean("sizeInches", isIn) },
                shape = SegmentedButtonDefaults.itemShape(i, 2),
            ) { Text(lab) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
        // Keying on the unit restarts these fields when mm/in is toggled, so any state they
        // remember is dropped and they show the newly converted values.
        key(inches) {
            // Shown to 3 decimals in an 80-wide field, so a 30 mm width in inches reads 1.181.
            NumberField("Width (" + (if (inches) "in" else "mm") + ")", box.width / unit, 80, 3) { newW ->
                val bounds = getSelectionBounds(state) ?: return@NumberField
                // The bounds are read again when the edit happens, not taken from box, so the
                // factors use the selection's current size.
                val widthMm = newW * unit
                // With keep on, both sides scale by the same factor: 100×50 mm typed to 150 mm
                // wide gives ratio 1.5 and height 75 mm. With keep off, ratio is 1 and height
                // stays.
                val ratio = if (keep && bounds.width > 0) widthMm / bounds.width else 1.0
                // scaleBy takes the x factor, then the y factor. Width always scales by new over
                // old, and y gets ratio.
                state.applyItems(updateSelectedItems(state) { it.scaleBy(widthMm / bounds.width, ratio) }, "Resize")
            }
            // Height mirrors width with the axes swapped. For example, 40 mm tall typed to 20 mm
            // gives 0.5 on y and, with keep on, 0.5 on x too.
            NumberField("Height (" + (if (inches) "in" else "mm") + ")", box.height / unit, 80, 3) { newH ->
                val bounds = getSelectionBounds(state) ?: return@NumberField
                val heightMm = newH * unit
                val ratio = if (keep && bounds.height > 0) heightMm / bounds.height else 1.0
                state.applyItems(updateSelectedItems(state) { it.scaleBy(ratio, heightMm / bounds.height) }, "Resize")
            }
        }
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("Keep proportions", Modifier.weight(1f), fontSize = 13.sp)
        // The switch changes only how later edits scale; the sizes already shown stay as they are.
        Switch(checked = keep, onCheckedChange = { keep = it; state.prefs.putBoolean("sizeKeepProportions", it) })
    }
    // Rounded corners: only for a single selected item that has a corner radius.
    val r = state.selectedItem?.cornerRadius
    // Hidden for a multi-selection even when the selected item has a radius, and shown only when
    // cornerRadius is not null.
    if (getSelectedItems(state).size == 1 && r != null) {
        key(inches) {
            // Negative radii are clamped to 0 before applying.
            NumberField("Round corners (" + (if (inches) "in" else "mm") + ")", r / unit, 120, 3) { v ->
                state.applyItems(updateSelectedItems(state) { it.withCornerRadius((v * unit).coerceAtLeast(0.0)) }, "Corner radius")
            }
        }
    }
}
