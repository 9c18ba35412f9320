/*
 * Lays out the selected layer's adjustment sliders in a column spaced 4 dp apart, followed by a
 * Reset button. Each row gets a label, the layer's current value and a range, and reports a new
 * value through its callback. The four image adjustments pass adjustPhoto a function that copies
 * its argument with one field replaced. The threshold copies the layer itself and hands it to
 * state.updateLayer. Values are read from state.selectedLayer on each composition, so the sliders
 * show whatever that layer holds.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import com.velnezo.core.DitherMethod
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState

// ---------- Adjustment sliders ----------

@Composable
fun PhotoAdjustSliders(state: AppState, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // With no selected layer the column stays empty.
        val layer = state.selectedLayer ?: return@Column
        // Brightness is centred on zero, from -127 to 127, and is passed whole = true like the
        // threshold row; the other three rows use fractional ranges.
        AdjustRow("Brightness", layer.adjustments.brightness, -127.0..127.0, whole = true) { v ->
            adjustPhoto(state) { it.copy(brightness = v) }
        }
        AdjustRow("Contrast", layer.adjustments.contrast, 0.0..1.0) { v ->
            adjustPhoto(state) { it.copy(contrast = v) }
        }
        // Gamma's range starts at 0.1 rather than 0, and Reset sets it to 1.0 while the other
        // three go to 0.0, so every reset value lies inside its row's range.
        AdjustRow("Gamma", layer.adjustments.gamma, 0.1..3.0) { v ->
            adjustPhoto(state) { it.copy(gamma = v) }
        }
        AdjustRow("Dynamic range", layer.adjustments.dynamicRange, 0.0..2.0) { v ->
            adjustPhoto(state) { it.copy(dynamicRange = v) }
        }
        // The threshold is stored as an Int and v.toInt() truncates, so a slider value of 63.7 is
        // saved as 63.
        AdjustRow("Threshold", layer.photoThreshold.toDouble(), 0.0..127.0, whole = true) { v ->
            state.updateLayer(layer.copy(photoThreshold = v.toInt()))
        }
        // Reset restores only the four adjustments; the layer's threshold keeps its value.
        TextButton(onClick = {
            adjustPhoto(state) { it.copy(brightness = 0.0, contrast = 0.0, gamma = 1.0, dynamicRange = 0.0) }
        }) {
            Text("Reset", fontSize = 11.sp)
        }
    }
}
