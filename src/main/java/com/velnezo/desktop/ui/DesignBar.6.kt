package com.velnezo.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PanoramaFishEye
import androidx.compose.material.icons.filled.Polyline
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState
import com.velnezo.desktop.PointAction
import com.velnezo.desktop.canJoinPoints
import com.velnezo.desktop.canMakeCorner
import com.velnezo.desktop.pickedOpenPath
import com.velnezo.desktop.perform

/**
 * Bar contents for point editing. Each button is enabled from the current pick, and every action
 * except Done goes through perform with its PointAction.
 */
@Composable
private fun Points(state: AppState) {
    // Read once here so the status text and every enabled flag below come from the same pick.
    val nodes = state.selectedNodes
    val segment = state.selectedSegment

    // A picked line outranks picked points, so the status reads "1 line picked" even when points
    // are also picked. The hint shows only when neither is picked.
    val status = when {
        nodes.isEmpty() && segment == null -> "Click a point or line. Drag to reshape."
        segment != null -> "1 line picked"
        nodes.size == 1 -> "1 point picked"
        else -> "${nodes.size} points picked"
    }
    // One unwrapped line keeps the bar's height fixed as the status text changes.
    Text(status, color = BB.secondary, fontSize = 12.sp, softWrap = false, maxLines = 1)
    BarDivider()
    BarButton(
        "Add point", Icons.Default.AddCircleOutline, segment != null,
        "Add a point in the middle of the picked line (M). I adds one under the pointer. Or double-click a line."
    ) { perform(state, PointAction.ADD_MIDDLE) }
    // Enabled when either points or a line is picked, because Delete removes whichever is picked.
    BarButton(
        "Delete", Icons.Default.RemoveCircleOutline, nodes.isNotEmpty() || segment != null,
        "Delete the picked points, or the picked line (D)"
    ) { perform(state, PointAction.DELETE) }
    BarDivider()
    BarButton(
        "Corner", Icons.Default.CropSquare, state.canMakeCorner,
        "Make the picked points corners: their handles move on their own (C)"
    ) { perform(state, PointAction.CORNER) }
    BarButton(
        "Smooth", Icons.Default.Gesture, nodes.isNotEmpty(),
        "Make the picked points smooth, so the line flows through them (S)"
    ) { perform(state, PointAction.SMOOTH) }
    BarDivider()
    BarButton(
        "Line", Icons.Default.HorizontalRule, segment != null,
        "Straighten the picked curve into a line (L)"
    ) { perform(state, PointAction.STRAIGHTEN) }
    BarButton(
        "Curve", Icons.Default.Polyline, segment != null,
        "Turn the picked line into a curve you can bend (S). Or just drag it."
    ) { perform(state, PointAction.CURVE) }
    BarButton(
        "Square up", Icons.Default.Straighten, segment != null,
        "Turn the picked line to the nearest level, upright or 45° (A)"
    ) { perform(state, PointAction.ALIGN) }
    BarDivider()
    BarButton(
        "Break", Icons.Default.ContentCut, nodes.isNotEmpty(),
        "Break the outline at the picked point (B)"
    ) { perform(state, PointAction.BREAK_HERE) }
    BarButton(
        "Join", Icons.Default.Link, state.canJoinPoints,
        "Join the two picked ends"
    ) { perform(state, PointAction.JOIN) }
    BarButton(
        "Close", Icons.Default.PanoramaFishEye, state.pickedOpenPath != null,
        "Close the outline with a line from its last point to its first"
    ) { perform(state, PointAction.CLOSE) }
    BarDivider()
    // Done leaves point editing through the state rather than through perform.
    BarButton("Done", Icons.Default.Check, "Finished editing points (Esc)") {
        state.stopEditingPoints()
    }
}
