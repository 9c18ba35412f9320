/*
 * Runs the photo crop dialog and the photo section of a tool bar. CropPhotoContent keeps the crop
 * box as fractions of the item, 0..1 for x, y, w and h. It draws the box as a shaded overlay on a
 * preview scaled to the item's aspect, and changes it from drags through CropRegion, from
 * millimetre fields, and under an optional ratio from RATIOS. Apply hands the normalized box to
 * state.crop. PhotoBarTools offers greyscale, invert, adjust, crop and dither controls, and the
 * private helpers below read or replace the photo settings in state.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.BlurOn
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.InvertColors
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnezo.core.DitherMethod
import com.velnezo.core.ImageAdjustments
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.Rect
import com.velnezo.desktop.AppState
import com.velnezo.desktop.platform.AwtImaging

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A null ratio means free cropping. The other values are width / height in millimetres, so "3 : 4"
 * is portrait.
 */
private val RATIOS = listOf(
    "Free" to null,
    "1 : 1" to 1.0,
    "4 : 3" to 4.0 / 3.0,
    "3 : 2" to 3.0 / 2.0,
    "16 : 9" to 16.0 / 9.0,
    "3 : 4" to 3.0 / 4.0
)

/**
 * Cancel and a successful Apply both end by calling close. Nothing is written to state unless
 * Apply runs.
 */
@Composable
fun CropPhotoContent(state: AppState, item: JobItem, close: () -> Unit) {
    // content is null for any item whose content is not ItemContent.Image. The rest of the dialog
    // then works on the item's millimetre size alone.
    val content = item.content as? ItemContent.Image
    // The decoded image is rebuilt only when the item or its image data changes. When there is no
    // image content or the upright copy is null, only the cream box and the crop overlay are
    // drawn.
    val bitmap = remember(item.id, content?.data) {
        content?.data?.let { data -> AwtImaging.upright(data)?.toComposeImageBitmap() }
    }
    // Each time the dialog is composed afresh, the box starts as the whole item (fractions 0..1).
    var box by remember { mutableStateOf(Rect(0.0, 0.0, 1.0, 1.0)) }
    // Index 0 is "Free", so the dialog opens with no ratio locked.
    var ratioIndex by remember { mutableStateOf(0) }
    var ratioOpen by remember { mutableStateOf(false) }
    // Example: "4 : 3" on a 200 x 100 mm item gives boxRatio 4/3 × 100/200 ≈ 0.667. A box 0.5 wide
    // is then 0.75 tall in fractions, which is 100 x 75 mm and truly 4 : 3. "Free" makes both
    // ratio and boxRatio null.
    val ratio = RATIOS[ratioIndex].second
    // The crop box is in fractions of the item's width and height, so the mm
    // aspect ratio is scaled by height / width.
    val boxRatio = ratio?.let { it * item.height / max(item.width, 0.001) }
    // The max() guards against a zero height dividing to infinity.
    val aspect = item.width / max(item.height, 0.001)
    // The preview fits a 640 x 440 dp area at the item's own aspect. A 200 x 100 mm item has
    // aspect 2, which is wider than 640/440, so it shows at 640 x 320. A 50 x 100 mm item shows at
    // 220 x 440.
    val shownW = if (aspect > 640.0 / 440.0) 640.0 else 440.0 * aspect
    // Dividing by aspect gives the preview the item's own shape, so a fraction maps onto both axes
    // without distortion.
    val shownH = shownW / aspect
    val density = LocalDensity.current

    // The box is sent in fractions of the item, after normalized(), and the dialog closes only
    // after the crop is handed to state.
    fun submit() {
        state.crop(item.id, box.normalized())
        close()
    }

    // pointerInput(Unit) never restarts, so the gesture callbacks read the box and ratio through
    // these holders. A plain capture would keep the values from the first composition.
    val current by rememberUpdatedState(box)
    val currentRatio by rememberUpdatedState(boxRatio)

    Surface(Modifier.fillMaxSize(), color = BB.background) {
        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Crop image", color = BB.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The weight gives the preview row all the height left over by the controls.
            Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The image, the overlay Canvas and the gesture Box all fill this one box, so a
                // fraction turns into the same pixel position for drawing and for dragging.
                Box(
                    Modifier.size(shownW.dp, shownH.dp).background(BB.cream).border(BB.sm, BB.line, RoundedCornerShape(BB.radiusSm))
                ) {
                    bitmap?.let { Image(it, "Crop source", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                    Canvas(Modifier.fillMaxSize()) {
                        // Fractions become canvas pixels. Example: box.x 0.25 on a canvas 640 px
                        // wide gives rx 160.
                        val rx = (box.x * size.width).toFloat()
                        val ry = (box.y * size.height).toFloat()
                        val rw = (box.w * size.width).toFloat()
                        val rh = (box.h * size.height).toFloat()
                        // These four rects shade everything outside the crop. Top and bottom span
                        // the full width, while left and right span only the crop's height, so no
                        // area is shaded twice.
                        drawRect(Color.Black.copy(alpha = 0.5f), Offset(0f, 0f), Size(size.width, ry))
                        // Example: with ry 100 and rh 200 on a canvas 440 px high, the bottom
                        // strip starts at 300 and is 140 tall.
                        drawRect(Color.Black.copy(alpha = 0.5f), Offset(0f, ry + rh), Size(size.width, size.height - ry - rh))
                        drawRect(Color.Black.copy(alpha = 0.5f), Offset(0f, ry), Size(rx, rh))
                        drawRect(Color.Black.copy(alpha = 0.5f), Offset(rx + rw, ry), Size(size.width - rx - rw, rh))
                        // The outline is drawn after the shading, so it sits on top of it, with a
                        // 2 dp stroke.
                        drawRect(BB.ink, Offset(rx, ry), Size(rw, rh), style = Stroke(2.dp.toPx()))
                        // These are 8 dp squares centred on the top-left and bottom-right corners.
                        drawRect(BB.ink, Offset(rx - 4.dp.toPx(), ry - 4.dp.toPx()), Size(8.dp.toPx(), 8.dp.toPx()))
                        // Only these two corners get handle marks; which part a touch grabs is
                        // decided by CropRegion.handleAt.
                        drawRect(BB.ink, Offset(rx + rw - 4.dp.toPx(), ry + rh - 4.dp.toPx()), Size(8.dp.toPx(), 8.dp.toPx()))
                    }
                    // A drag either changes the grabbed part of the box or draws a new one.
                    var grabbed by remember { mutableStateOf<CropHandle?>(null) }
                    // This snapshot is taken at drag start. Each drag step is computed from it and
                    // the absolute pointer position rather than from the previous step, so
                    // rounding does not build up.
                    var start by remember { mutableStateOf(Rect(0.0, 0.0, 1.0, 1.0)) }
                    // This holds the absolute pointer position. It starts at the touch point and
                    // adds each drag delta.
                    var travelled by remember { mutableStateOf(Offset.Zero) }
                    // This transparent box lies over the image and canvas and takes the drags for
                    // the whole preview area.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) {
                                // The pixel size is read once, when the gesture block starts,
                                // because pointerInput(Unit) is not restarted. handleAt, drag and
                                // createFrom all receive positions together with this size.
                                val boxSize = Offset(size.width.toFloat(), size.height.toFloat())
                                // detectDragGestures calls onDragStart once with the touch point,
                                // then calls the trailing lambda with a delta for each move. So
                                // grabbed, start and travelled are set before the first step reads
                                // them.
                                detectDragGestures(
                                    onDragStart = { point ->
                                        grabbed = CropRegion.handleAt(
                                            point,
                                            boxSize,
                                            current.x.toFloat(),
                                            current.y.toFloat(),
                                            current.w.toFloat(),
                                            current.h.toFloat(),
                                            currentRatio
                                        )
                                        start = current
                                        travelled = point
                                    }
                                ) { _, dragAmount ->
                                    val at = travelled + dragAmount
                                    // Example: a drag starting at (100, 50) with deltas (5, 0) and
                                    // then (3, 2) gives at (105, 50) and then (108, 52).
                                    travelled = at
                                    // A local copy lets the null check smart-cast, which the
                                    // delegated var does not allow.
                                    val held = grabbed

                                    if (held != null) {
                                        // currentRatio is read at each step, so a ratio picked
                                        // during the dialog reaches CropRegion.drag on the next
                                        // move.
                                        box = CropRegion.drag(
                                            held,
                                            at.x,
                                            at.y,
                                            boxSize.x.toDouble(),
                                            boxSize.y.toDouble(),
                                            start.x,
                                            start.y,
                                            start.w,
                                            start.h,
                                            currentRatio
                                        )
                                    } else {
                                        // Nothing was grabbed: draw a fresh crop over the dragged region.
                                        CropRegion.createFrom(at.x, at.y, boxSize.x.toDouble(), boxSize.y.toDouble())
                                            ?.let { box = it }
                                    }
                                }
                            }
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Aspect", color = BB.inkSoft, fontSize = 12.sp)
                Box {
                    // The button shows the chosen ratio's label and opens the list below it.
                    TextButton({ ratioOpen = true }) { Text(RATIOS[ratioIndex].first, color = BB.ink, fontSize = 12.sp) }
                    DropdownMenu(ratioOpen, { ratioOpen = false }) {
                        // Picking a ratio only sets ratioIndex. The current box stays as it is,
                        // and the new ratio applies to later drags and to the W and H entries.
                        RATIOS.forEachIndexed { i, pair -> DropdownMenuItem(text = { Text(pair.first, fontSize = 12.sp) }, onClick = { ratioIndex = i; ratioOpen = false }) }
                    }
                }
            }
            Text("Fine control, in millimetres", color = BB.inkSoft, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("W", color = BB.inkSoft, fontSize = 12.sp)
                    // The field shows whole millimetres. An entry is clamped to 5%..100% of the
                    // item width, and x is pulled back so the box still ends inside the item.
                    MmField((box.w * item.width).roundToInt()) { v ->
                        val w = (v.toDouble() / item.width).coerceIn(0.05, 1.0)
                        // Example: "4 : 3" on a 200 x 100 mm item, so boxRatio ≈ 0.667. Entering
                        // 150 mm gives w 0.75 and h 1.125, which is clamped to 1.0, so the box
                        // becomes 150 x 100 mm. x then drops to at most 0.25 and y to 0. Without a
                        // ratio, only w and x change.
                        box = if (boxRatio != null) { val h = (w / boxRatio).coerceIn(0.05, 1.0); Rect(box.x.coerceAtMost(1 - w), box.y.coerceAtMost(1 - h), w, h) }
                        else box.copy(x = box.x.coerceAtMost(1 - w), w = w)
                    }
                    Text("mm", color = BB.inkMuted, fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("H", color = BB.inkSoft, fontSize = 12.sp)
                    // The height entry is clamped to 5%..100% of the item height, and y is pulled
                    // back so the box still ends inside the item.
                    MmField((box.h * item.height).roundToInt()) { v ->
                        val h = (v.toDouble() / item.height).coerceIn(0.05, 1.0)
                        // Mirrors the width rule: with a ratio, w follows as h × boxRatio and is
                        // clamped on its own. Example: boxRatio 0.667 and 60 mm on a 200 x 100 mm
                        // item give h 0.6 and w 0.4, which is 80 x 60 mm.
                        box = if (boxRatio != null) { val w = (h * boxRatio).coerceIn(0.05, 1.0); Rect(box.x.coerceAtMost(1 - w), box.y.coerceAtMost(1 - h), w, h) }
                        else box.copy(y = box.y.coerceAtMost(1 - h), h = h)
                    }
                    Text("mm", color = BB.inkMuted, fontSize = 12.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("X", color = BB.inkSoft, fontSize = 12.sp)
                // x is clamped to 0..1 - w so the right edge never passes the item's edge. The
                // same rule applies to y below.
                MmField((box.x * item.width).roundToInt()) { v -> box = box.copy(x = (v.toDouble() / item.width).coerceIn(0.0, 1.0 - box.w)) }
                Text("mm from left edge", color = BB.inkMuted, fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Y", color = BB.inkSoft, fontSize = 12.sp)
                // Example: on an item 100 mm high with h 0.3, entering 90 mm gives 0.9. That is
                // clamped to 0.7, and the field then shows 70 mm.
                MmField((box.y * item.height).roundToInt()) { v -> box = box.copy(y = (v.toDouble() / item.height).coerceIn(0.0, 1.0 - box.h)) }
                Text("mm from top edge", color = BB.inkMuted, fontSize = 12.sp)
            }
            Text(
                "Drag inside for position, a corner to resize, or anywhere outside for a free region. Position and size are saved in millimetres, so they survive rotation and labels of different size.",
                color = BB.inkMuted,
                fontSize = 12.sp
            )
            // Cancel calls close directly and leaves the item uncropped. Apply goes through
            // submit.
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                TextButton(onClick = close) { Text("Cancel") }
                PillButton("Apply", false) { submit() }
            }
        }
    }
}

/**
 * At 100 mm and above the value is truncated to whole millimetres. Below that it keeps one
 * decimal, and a trailing ".0" is dropped: 12.0 gives "12 mm", 12.34 gives "12.3 mm", 150.7 gives
 * "150 mm".
 */
private fun mmText(mm: Double): String = if (mm >= 100.0) "${mm.toInt()} mm"
    else "%.1f mm".format(mm).replace(".0 mm", " mm")
/**
 * The crop button opens no dialog here; it records item.id in cropping, and the owner of that
 * state decides what to show. onArranged, when given, runs only after the greyscale and invert
 * changes.
 */
@Composable
private fun PhotoBarTools(
    state: AppState,
    item: JobItem,
    cropping: MutableState<String?>,
    onArranged: (() -> Unit)?
) {
    // adjusting and styles are the open flags of the adjustment and dither dropdowns. Each lives
    // only as long as this composable.
    var adjusting by remember { mutableStateOf(false) }
    var styles by remember { mutableStateOf(false) }
    SectionLabel("Photo")
    // The label and the new value both come from isGreyscale: a grey item shows "Colour", and
    // clicking it sends false.
    ToolButton(Icons.Outlined.Contrast, if (isGreyscale(state, item.id)) "Colour" else "Greyscale") { greyscale(item.id, !isGreyscale(state, item.id)); onArranged?.invoke() }
    // Items without stored adjustments read as default ImageAdjustments, so the label starts as
    // "Invert".
    ToolButton(Icons.Outlined.InvertColors, if (state.photoAdjust.getOrElse(item.id) { ImageAdjustments() }.invert) "Uninvert" else "Invert") { photoImageAdjust(item.id) { it.copy(invert = !it.invert) }; onArranged?.invoke() }
    ToolButton(Icons.Outlined.AutoFixHigh, "Adjust…") { adjusting = true }
    DropdownMenu(adjusting, { adjusting = false }) {
        PhotoAdjustSliders(state, Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
    }
    ToolButton(Icons.Outlined.Crop, "Crop…") { cropping.value = item.id }
    // The label shows the current method. The menu below lists every DitherMethod entry.
    ToolButton(Icons.Outlined.BlurOn, "Dither: ${state.photoDither.label}") { styles = true }
    DropdownMenu(styles, { styles = false }) {
        // The check mark or four spaces keep the method labels roughly aligned in the menu.
        DitherMethod.entries.forEach { d -> DropdownMenuItem(text = { Text((if (state.photoDither == d) "✓ " else "    ") + d.label, fontSize = 12.sp) }, onClick = { setPhotoDither(d); styles = false }) }
    }
}

/**
 * The change is applied to the stored adjustments, or to defaults when the item has none. Map +
 * replaces any earlier entry for the item.
 */
private fun photoImageAdjust(itemId: String, change: (ImageAdjustments) -> ImageAdjustments) {
    val cur = state.photoAdjust.getOrElse(itemId) { ImageAdjustments() }
    // Example: the Invert button passes a change that flips invert, so two clicks give back the
    // stored value. copy carries all other adjustment fields through unchanged.
    state = state.copy(photoAdjust = state.photoAdjust + (itemId to change(cur)))
}

/**
 * Replaces only the dither method, on a copy of state. The menu item calls this and then closes
 * the menu.
 */
private fun setPhotoDither(method: DitherMethod) {
    state = state.copy(photoDither = method)
}

/**
 * An item counts as greyscale exactly when its id is in photoGreyscale. This only reads the set;
 * the tool button writes it through greyscale.
 */
private fun isGreyscale(state: AppState, itemId: String): Boolean {
    return state.photoGreyscale.contains(itemId)
}
