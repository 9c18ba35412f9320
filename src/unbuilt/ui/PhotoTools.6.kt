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
        val x = if (signX < 0) b.minX else b.maxX
        val y = if (signY < 0) b.minY else b.maxY
        Offset(x.toFloat(), y.toFloat())
    } else {
        Offset(b.midX.toFloat(), b.midY.toFloat())
    }
}

@Composable
fun CropPhotoDialog(state: AppState) {
    // With no crop id, or an id no longer among the items, nothing is shown.
    val item = state.cropPhotoItemId?.let { id -> state.items.firstOrNull { it.id == id } } ?: return
    val close = { state.closeCrop() }
    Dialog(onDismissRequest = close) {
        Surface {
            CropPhotoContent(state, item, close)
        }
    }
}

@Composable
private fun CropPhotoContent(state: AppState, item: JobItem, close: () -> Unit) {
    // The crop box in the item's displayed, post-flip 0..1 space (a fresh box, or an edit of one).
    var box by remember { mutableStateOf(state.editingCrop(item) ?: Rect(0.2, 0.2, 0.6, 0.6, false)) }
    // The ratio always starts at Free, even when an existing box is being edited.
    var ratioIndex by remember { mutableStateOf(0) }
    var ratioOpen by remember { mutableStateOf(false) }
    val boxRatio = RATIOS[ratioIndex].second

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Crop photo")
        Box(Modifier.size(360.dp)) {
            Canvas(Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                // This is the Compose geometry Rect in pixels, written out in full because the
                // core Rect import takes the short name.
                val sel = androidx.compose.ui.geometry.Rect(
                    (box.minX * w).toFloat(), (box.minY * h).toFloat(),
                    (box.maxX * w).toFloat(), (box.maxY * h).toFloat(),
                )
                // Dim everything outside the box with an even-odd cutout (no BlendMode needed).
                val shade = Path().apply {
                    fillType = PathFillType.EvenOdd
                    addRect(androidx.compose.ui.geometry.Rect(0f, 0f, w, h))
                    addRect(sel)
                }
                drawPath(shade, color = Color.Black.copy(alpha = 0.6f))
                // Rule-of-thirds grid inside the box.
                for (k in 1 until 3) {
                    // For k = 1 and 2, these lines sit at one and two thirds of the box.
                    val fx = sel.left + sel.width * k / 3
                    val fy = sel.top + sel.height * k / 3
                    drawLine(Color.White.copy(alpha = 0.45f), Offset(fx, sel.top), Offset(fx, sel.bottom), strokeWidth = 1f)
                    drawLine(Color.White.copy(alpha = 0.45f), Offset(sel.left, fy), Offset(sel.right, fy), strokeWidth = 1f)
                }
                drawRect(Color.White, topLeft = sel.topLeft, size = sel.size, style = Stroke(width = 1.5f))

                // Square handles: corners always, the other non-MOVE handles only without a fixed ratio.
                val half = 5.5.dp.toPx()
                for (hd in CropHandle.entries) {
                    if (hd != CropHandle.MOVE && (hd.corner || boxRatio == null)) {
                        val o = hd.at(box)
                        val c = Offset(o.x * w, o.y * h)
                        drawRect(Color.White, topLeft = c - Offset(half, half), size = Size(half * 2, half * 2))
                    }
                }
            }
        }
        Row {
            Box {
                OutlinedButton(onClick = { ratioOpen = true }) {
                    Text(RATIOS[ratioIndex].first, fontSize = 12.sp)
                }
                DropdownMenu(expanded = ratioOpen, onDismissRequest = { ratioOpen = false }) {
                    // Picking Free yields a null k, so only the label changes and the box is left
                    // as it is.
                    RATIOS.forEachIndexed { i, (label, value) ->
                        DropdownMenuItem(
                            text = { Text(label, fontSize = 12.sp) },
                            onClick = {
                                ratioIndex = i; ratioOpen = false
                                // Apply at once: the largest box of that ratio (w:h on the poster),
                                // centered on the current box, within the 0..1 extent.
                                val k = value?.let { it * item.height / max(item.width, 0.001) }
                                if (k != null) {
                                    // k is the ratio in 0..1 space, scaled by height/width and
                                    // guarded against a zero width. For 16:9 on a 200x100 item, k
                                    // is about 0.889, so hh would be 1.125; it is capped at 1 and
                                    // w becomes 0.889.
                                    var w = 1.0; var hh = 1 / k
                                    if (hh > 1.0) { hh = 1.0; w = k }
                                    // The center is clamped so the new box stays in 0..1. Since w
                                    // and hh never exceed 1, the lower bound never passes the
                                    // upper one.
                                    val cx = min(max(box.midX, w / 2), 1 - w / 2)
                                    val cy = min(max(box.midY, hh / 2), 1 - hh / 2)
                                    box = Rect(cx - w / 2, cy - hh / 2, w, hh)
                                }
                            },
                        )
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = close) { Text("Cancel") }
            // The photo's crop space runs y the other way from the display, so an unflipped box
            // starts at 1 - maxY, and flipY cancels that to keep minY; a 0.2..0.6 box gives uy 0.4
            // unflipped. The selection is set to this one item before cropSelectedPhoto.
            Button(onClick = {
                // Map the box from the displayed, post-flip space back to the photo's crop space.
                val ux = if (item.flipX) 1 - box.maxX else box.minX
                val uy = if (item.flipY) box.minY else 1 - box.maxY
                state.setSelection(setOf(item.id), item.id)
                state.cropSelectedPhoto(Rect(ux, uy, box.width, box.height))
                close()
            }) { Text("Apply") }
        }
    }
}
