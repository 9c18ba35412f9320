package com.velnezo.desktop.ui

import androidx.compose.ui.geometry.Offset
import com.velnezo.core.Rect

/**
 * The grab handles of a crop box: four corners, four edge midpoints, and a "move" interior that drags
 * the whole window. `left`, `right`, `top`, `bottom` name which edges a handle controls.
 */
internal enum class CropHandle(
    val left: Boolean = false,
    val right: Boolean = false,
    val top: Boolean = false,
    val bottom: Boolean = false
) {
    /**
     * All flags are false here, so at() places the move handle at the centre of the window.
     */
    MOVE(),
    TOP_LEFT(left = true, top = true),
    TOP(top = true),
    TOP_RIGHT(right = true, top = true),
    RIGHT(right = true),
    BOTTOM_RIGHT(right = true, bottom = true),
    BOTTOM(bottom = true),
    BOTTOM_LEFT(left = true, bottom = true),
    LEFT(left = true);

    /** True for the four corners, as opposed to an edge or the interior. */
    val corner: Boolean get() = (left || right) && (top || bottom)

    /** Position of this handle on crop window [r]. */
    fun at(r: Rect): Offset {
        // Left is checked before right. A handle with neither flag sits at the middle, so TOP
        // lands at (midX, minY).
        val x = when { left -> r.minX; right -> r.maxX; else -> r.midX }.toFloat()
        val y = when { top -> r.minY; bottom -> r.maxY; else -> r.midY }.toFloat()
        return Offset(x, y)
    }
}
