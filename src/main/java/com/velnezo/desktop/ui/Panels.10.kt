package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState
import kotlin.math.abs

@Composable
private fun CurveRow(state: AppState, item: JobItem, text: ItemContent.Text) {
    val curve = item.textStyle.curve
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Curve", fontSize = 13.sp, modifier = Modifier.width(60.dp))
        Text(curveLabel(curve), fontSize = 12.sp, color = BB.secondary, modifier = Modifier.weight(1f))
        // The reset button shows only while the text is bent.
        if (curve != 0.0) {
            // Resets the curve back to a straight line
            val reset = remember(state, text, item) { { state.setSelectedText(text.text, text.fontName, item.textStyle.copy(curve = 0.0)) } }
            TextButton(onClick = reset, contentPadding = compactPadding) { Text("Straight", fontSize = 11.sp) }
        }
    }
    val apply = remember(curve, state, text, item) { { v: Float ->
        state.setSelectedText(text.text, text.fontName, item.textStyle.copy(curve = v.toDouble().roundToTenth()))
    } }
    // The range stops at the same 360 degrees where curveLabel switches to full circle.
    Slider(value = curve.toFloat(), onValueChange = apply, valueRange = -360f..360f)
}

/**
 * Labels a curve given in degrees. toInt truncates toward zero, so -45.7 reads "Smile 45°".
 */
fun curveLabel(degrees: Double): String = when {
    degrees == 0.0 -> "Straight"
    // Values at or beyond ±360, including both slider ends, land here. The sign picks Arch when
    // positive and Smile when negative.
    abs(degrees) >= 360 -> if (degrees > 0) "Full circle" else "Smile, full circle"
    else -> "${if (degrees > 0) "Arch" else "Smile"} ${abs(degrees).toInt()}°"
}
