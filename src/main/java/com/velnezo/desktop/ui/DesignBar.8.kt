package com.velnezo.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Polyline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState
import com.velnezo.desktop.breakApartSelection
import com.velnezo.desktop.canBreakApart
import com.velnezo.desktop.canSimplify
import com.velnezo.desktop.selectSameLayer
import com.velnezo.desktop.simplifySelection
import com.velnezo.desktop.startEditingPoints

// Draws the row of buttons for the selected item, choosing the buttons by the item's content.
@Composable
private fun One(state: AppState, item: JobItem) {
    when (item.content) {
        is ItemContent.Text -> {
            BarButton("Edit points", Icons.Default.Polyline,
                "Reshape the letters point by point (turns the text into a shape)") { state.startEditingPoints() }
            StencilTools(state)
        }
        is ItemContent.Shape -> {
            // Shapes gate this per item, while Break apart and Simplify use selection-wide flags.
            BarButton("Edit points", Icons.Default.Polyline, state.canEditPoints(item),
                "Reshape it point by point. Or double-click it.") { state.startEditingPoints() }
            BarButton("Break apart", Icons.Default.GridView, state.canBreakApart,
                "Split it into its separate pieces") { state.breakApartSelection() }
            BarButton("Simplify", Icons.Default.Compress, state.canSimplify,
                "Fewer points, same shape") { state.simplifySelection() }
            StencilTools(state)
        }
        is ItemContent.Image -> PhotoBarTools(state, item)
    }
    // Flip, turn and same-layer buttons follow for every content kind.
    BarDivider()
    // true flips left to right; false in the next button flips top to bottom.
    BarButton("Flip across", Icons.Default.Flip, "Mirror left to right") { state.flipSelection(true) }
    // The same Flip icon turned 90° stands for the vertical flip; true is passed explicitly so the
    // Modifier can follow it as the next positional argument.
    BarButton("Flip up", Icons.Default.Flip, true, "Mirror top to bottom",
        Modifier.rotate(90f)) { state.flipSelection(false) }
    // Passes -90.0 for the right-turn icon; reversing the sign would turn the other way.
    BarButton("Turn 90°", Icons.AutoMirrored.Filled.RotateRight,
        "Turn a quarter turn") { state.rotateSelection(-90.0) }
    BarDivider()
    BarButton("Same layer", Icons.Default.Layers, "Select everything on the same layer") { state.selectSameLayer() }
}
