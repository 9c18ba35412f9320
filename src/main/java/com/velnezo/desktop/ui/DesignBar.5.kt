package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState

// ===== Pen toolbar =====
@Composable
private fun Pen(state: AppState) {
    Icon(
        Icons.Default.Edit,
        null,
        modifier = Modifier.size(15.dp),
        tint = BB.ember
    )
    // The hint never wraps and is held to one line, so the bar keeps a single-row height.
    Text(
        "Click to add points. Click the first point to close, double-click or Enter to finish, Esc to cancel.",
        color = BB.text,
        fontSize = 12.sp,
        softWrap = false,
        maxLines = 1
    )
    // Smoothed-line toggle: curves the pen shape through the clicked points.
    BarButton(
        title = "Smooth",
        icon = if (state.penSmooth) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
        enabled = true,
        help = "On: the line curves smoothly through your points. Off: straight lines between them.",
    ) { state.setPenSmoothing(!state.penSmooth) }
    // Finish stays disabled until at least two points exist; a null point list counts as zero, so
    // it is also disabled before the first click.
    BarButton("Finish", null, (state.penPoints?.size ?: 0) >= 2) { state.finishPen() }
    // Cancel is always enabled, even with no points placed.
    BarButton("Cancel", null, true) { state.cancelPen() }
}
