package com.velnezo.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlignHorizontalCenter
import androidx.compose.material.icons.filled.AlignHorizontalLeft
import androidx.compose.material.icons.filled.AlignHorizontalRight
import androidx.compose.material.icons.filled.AlignVerticalBottom
import androidx.compose.material.icons.filled.AlignVerticalCenter
import androidx.compose.material.icons.filled.AlignVerticalTop
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.JoinFull
import androidx.compose.material.icons.filled.JoinInner
import androidx.compose.material.icons.filled.JoinLeft
import androidx.compose.material.icons.filled.Layers
import androidx.compose.runtime.Composable
import com.velnezo.desktop.Align
import com.velnezo.desktop.AppState
import com.velnezo.desktop.align
import com.velnezo.desktop.canIntersect
import com.velnezo.desktop.canSubtract
import com.velnezo.desktop.canWeld
import com.velnezo.desktop.intersectSelection
import com.velnezo.desktop.selectSameLayer
import com.velnezo.desktop.subtractSelection
import com.velnezo.desktop.weldSelection

/**
 * Groups in bar order: masking, combining shapes, stencil tools, alignment, then layer selection,
 * with dividers between them.
 */
@Composable
private fun Several(state: AppState) {
    // Masking leads the bar, and only shows when it is possible.
    if (state.canMask) {
        BarButton(
            "Mask to shape",
            Icons.Default.CropSquare,
            "Show the picture only inside the selected shape or text. The shape " +
                "stays, to cut round it or delete.",
        ) { maskSelection(state) }
        // This divider belongs to the mask button, so without masking the bar opens straight on
        // Weld with no leading divider.
        BarDivider()
    }

    // Weld, Subtract and Intersect always appear, and are only disabled when their check fails.
    // Masking, by contrast, is left out entirely when it is not possible.
    BarButton(
        "Weld",
        Icons.Default.JoinFull,
        enabled = state.canWeld,
        help = "Merge the selected shapes into one outline",
    ) { weldSelection(state) }

    // Subtract: the shapes on top cut holes out of the one underneath.
    BarButton(
        "Subtract",
        Icons.Default.JoinLeft,
        enabled = state.canSubtract,
        help = "Cut the shapes on top out of the one underneath (a keyring hole)",
    ) { subtractSelection(state) }

    // Intersect keeps only where the selection overlaps.
    BarButton(
        "Intersect",
        Icons.Default.JoinInner,
        enabled = state.canIntersect,
        help = "Keep only where the selected shapes overlap",
    ) { intersectSelection(state) }

    StencilTools(state)

    BarDivider()
    // Each alignment button passes its own Align value to the same align call. No enabled flag is
    // given, so these buttons are not tied to any check.
    BarButton("Left", Icons.Default.AlignHorizontalLeft, "Line up left edges") { align(state, Align.LEFT) }
    BarButton("Middle", Icons.Default.AlignHorizontalCenter, "Line up middles, left to right") { align(state, Align.CENTER_X) }
    BarButton("Right", Icons.Default.AlignHorizontalRight, "Line up right edges") { align(state, Align.RIGHT) }
    BarButton("Top", Icons.Default.AlignVerticalTop, "Line up top edges") { align(state, Align.TOP) }
    BarButton("Centre", Icons.Default.AlignVerticalCenter, "Line up middles, top to bottom") { align(state, Align.CENTER_Y) }
    BarButton("Bottom", Icons.Default.AlignVerticalBottom, "Line up bottom edges") { align(state, Align.BOTTOM) }

    BarDivider()
    BarButton("Same layer", Icons.Default.Layers, "Select everything on the same layer") { selectSameLayer(state) }
}
