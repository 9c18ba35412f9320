/*
 * Holds the crop dialog's aspect-ratio choices and crop-box handles, and shows the crop dialog for
 * the item whose id AppState holds. Each ratio is width over height, so "16:9" is about 1.778 and
 * "9:16" is 0.5625. CropPhotoDialog looks the item up on every composition and passes
 * CropPhotoContent the state, the item and a close action, inside a Surface in a Dialog.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.velnezo.core.JobItem
import com.velnezo.core.Rect
import com.velnezo.desktop.AppState
import kotlin.math.max
import kotlin.math.min

/** The crop aspect ratios (W,H), width and height normalized; `null` = Free. */
private val RATIOS: List<Pair<String, Double?>> = listOf(
    "Free" to null,
    "3:5" to (3 / 5.0),
    "5:3" to (5 / 3.0),
    "16:9" to (16 / 9.0),
    "9:16" to (9 / 16.0),
    "1:1" to 1.0,
)

/** A draggable crop-box handle: four corners plus a center MOVE grab. */
private enum class CropHandle(val corner: Boolean, val signX: Double, val signY: Double) {
    // A sign of -1 picks the min edge on that axis and +1 the max edge. MOVE carries 0 and grabs
    // the center.
    TL(true, -1.0, -1.0), TR(true, 1.0, -1.0), BL(true, -1.0, 1.0), BR(true, 1.0, 1.0), MOVE(false, 0.0, 0.0);

    /** The handle's position on a box in 0..1 space (for MOVE, the center is the grab point). */
    fun at(b: Rect): Offset = if (corner) {
        // TL takes (minX, minY) and BR takes (maxX, maxY); TR and BL each mix one min edge with
        // one max edge, so TR on a box 0.2..0.6 by 0.1..0.5 sits at (0.6, 0.1).
        val x = if (signX < 0) b.minX else b.maxX
        val y = if (signY < 0) b.minY else b.maxY
        Offset(x.toFloat(), y.toFloat())
    } else {
        // MOVE ignores its zero signs and returns the centre, which on that same box is (0.4,
        // 0.3).
        Offset(b.midX.toFloat(), b.midY.toFloat())
    }
}

@Composable
fun CropPhotoDialog(state: AppState) {
    // With no crop id, or an id no longer among the items, nothing is shown.
    val item = state.cropPhotoItemId?.let { id -> state.items.firstOrNull { it.id == id } } ?: return
    // One close lambda serves both the dismiss request and the content, so either way ends in
    // state.closeCrop().
    val close = { state.closeCrop() }
    Dialog(onDismissRequest = close) {
        Surface {
            CropPhotoContent(state, item, close)
        }
    }
}
