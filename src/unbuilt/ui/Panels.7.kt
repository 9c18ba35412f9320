/*
 * Provides shared panel text styles and two controls. SectionLabel and Caption are the heading and
 * note styles, both in BB.secondary. NumberField pairs hold-to-repeat minus and plus buttons with
 * a slider over a range centred on zero. It sends every new value through onValueChange and stores
 * none, so the caller owns the value. PackButton hands the captured state to packAndFrame.
 */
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

/**
 * Smaller than SectionLabel (10 sp against 11 sp) and keeps its letter case, so notes sit visibly
 * below headings.
 */
@Composable
fun Caption(text: String) {
    Text(text, color = BB.secondary, fontSize = 10.sp)
}

/** Label with step buttons and a slider. */
@Composable
private fun NumberField(label: String, value: Double, whole: Int, step: Int, onValueChange: (Double) -> Unit) {
    var holding by remember { mutableStateOf(false) }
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
                onBegin = { holding = true },
                onEnd = { holding = false },
                onAction = { onValueChange(value - step) },
            )
            // The fixed 64 dp width keeps the plus button in the same column across stacked
            // fields, whatever the label length.
            Text(
                label,
                color = BB.secondary,
                fontSize = 11.sp,
                modifier = Modifier.width(64.dp).semantics {
                    // Screen readers hear the name "<label> value" and a state built by
                    // asMillimetrePosition from the current value. The slider below carries the
                    // same state under the plain label.
                    contentDescription = "$label value"
                    stateDescription = value.asMillimetrePosition()
                },
            )
            // Example: with value 10 and step 5, this button sends 15 and the minus button sends
            // 5.
            HoldLayerButton(
                tooltip = "Move $label up",
                icon = Icons.Filled.Add,
                enabled = true,
                data = "up",
                onBegin = { holding = true },
                onEnd = { holding = false },
                onAction = { onValueChange(value + step) },
            )
        }
        // The range is centred on zero, so whole 50 gives -50..50. Slider values are floats and
        // arrive continuously, so a drag can report values such as 12.37 rather than multiples of
        // step. They are widened back to Double before onValueChange.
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

/**
 * Uses compactPadding and a leading space in the text as the only gap after the icon.
 */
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
