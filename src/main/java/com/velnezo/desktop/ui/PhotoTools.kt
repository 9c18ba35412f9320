/*
 * Provides the editor's photo tools: AppState extensions that read or change the selected photo's
 * mask, adjustments and layer dither, the toolbar that exposes them, and a crop dialog. Toolbar
 * buttons call these extensions, and the extensions write changes back through updateItem or
 * updateLayer. The crop dialog is open for as long as croppingPhotoID holds an id, and clearing
 * that id closes it. Inside the dialog, the user drags a box over the decoded picture. Apply turns
 * that box into the photo's own crop space, makes the item the only selection and then calls
 * cropSelectedPhoto.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import com.velnezo.core.DitherMethod
import com.velnezo.core.ImageAdjustments
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.Rect
import com.velnezo.desktop.AppState
import com.velnezo.desktop.bedPaths
import com.velnezo.desktop.isMultiSelection
import com.velnezo.desktop.platform.AwtImaging
import com.velnezo.desktop.selectedItems
import kotlin.math.max
import kotlin.math.min

/**
 * Crop ratios are width over height of the poster, and null means free. The crop box measures
 * fractions of the item's width and height, so a ratio is rescaled by height over width before
 * use. For example, 4 : 3 on an item 200 wide and 100 tall gives 4/3 × 100/200 ≈ 0.667 in box
 * space.
 */
private val RATIOS: List<Pair<String, Double?>> = listOf(
    "Free" to null,
    "Square" to 1.0,
    "4 : 3" to 4.0 / 3.0,
    "3 : 4" to 3.0 / 4.0,
    "3 : 2" to 3.0 / 2.0,
    "2 : 3" to 2.0 / 3.0,
    "5 : 7" to 5.0 / 7.0,
)

/** The photo and the mask shapes for a selection of exactly one photo plus one or more shapes. */
val AppState.maskParts: Pair<JobItem, List<JobItem>>?
    get() {
        // Splits the selection into images and everything else. The result is null unless there is
        // exactly one image and at least one other item, so two photos plus a circle give no mask
        // parts.
        val sel = selectedItems
        val photo = sel.filter { it.content is ItemContent.Image }
        val shapes = sel.filter { it.content !is ItemContent.Image }
        return if (photo.size == 1 && shapes.isNotEmpty()) Pair(photo[0], shapes) else null
    }

/**
 * Gates the Mask to shape action, which only works on the exact mix that maskParts accepts.
 */
val AppState.canMask: Boolean get() = maskParts != null

/** Mask the photo to the selected shape(s). The photo stays an image. */
fun AppState.maskSelection() {
    // Returns quietly when the selection is not one photo plus shapes.
    val (photo, shapes) = maskParts ?: return
    // Only closed paths with at least three points can bound an area, so open lines among the
    // shapes are dropped here.
    val paths = shapes.flatMap { bedPaths(it) }.filter { it.closed && it.points.size >= 3 }
    // When no shape yields a usable path, the photo is left untouched and only lastError is set.
    if (paths.isEmpty()) { lastError = "Mask needs a closed shape, like a circle, a heart or text."; return }
    updateItem(photo.copy(clip = photo.unitClip(paths)))
    // After masking, the selection narrows to the photo alone.
    setSelection(setOf(photo.id), photo.id)
}

/** The single selected photo, if that is what is selected. */
val AppState.selectedPhoto: JobItem?
    get() = selectedItem?.takeIf { !isMultiSelection && it.content is ItemContent.Image }

/** Remove the mask of the selected photo. */
fun AppState.removeMask() {
    // Needs exactly one selected image, because a multi-selection yields null here.
    val p = selectedPhoto ?: return
    // Skips the update when there is no mask to remove.
    if (p.clip != null) updateItem(p.copy(clip = null))
}

/** The selected photo's adjustments, or null. */
val AppState.photoAdjustments: ImageAdjustments?
    get() = (selectedItem?.content as? ItemContent.Image)?.adjustments

/** Change the selected photo's adjustments. */
fun AppState.adjustPhoto(change: (ImageAdjustments) -> ImageAdjustments) {
    // This uses selectedItem rather than selectedPhoto, so only the content type is checked here,
    // not whether several items are selected.
    val item = selectedItem ?: return
    val img = item.content as? ItemContent.Image ?: return
    // Builds a new Image with the same data and the changed adjustments, then replaces the whole
    // item through updateItem.
    updateItem(item.copy(content = ItemContent.Image(img.data, change(img.adjustments))))
}

/** The selected photo's layer dither, or null. */
val AppState.photoDither: DitherMethod?
    get() = selectedPhoto?.let { document.layer(it.layerID)?.dither }

/** Set the dither of the selected item's layer. */
fun AppState.setPhotoDither(d: DitherMethod) {
    // Dither belongs to the layer rather than the item, so this changes the layer of whatever item
    // is selected.
    val item = selectedItem ?: return
    val layer = document.layer(item.layerID) ?: return
    updateLayer(layer.copy(dither = d))
}

/**
 * Tools for the photo selected on the canvas.
 */
@Composable
fun PhotoBarTools(state: AppState, item: JobItem) {
    // Setting croppingPhotoID is what makes CropPhotoDialog appear.
    BarButton(
        title = "Crop",
        icon = Icons.Default.Crop,
        help = "Cut the picture down to the part you want",
        action = { state.croppingPhotoID = item.id },
    )
    // With a mask present, the bar offers to remove it. Without one, it only shows an icon whose
    // tip explains how to mask.
    if (item.clip != null) {
        BarButton(
            title = "Remove mask",
            icon = Icons.Default.RadioButtonUnchecked,
            help = "Show the whole picture again",
            action = { state.removeMask() },
        )
    } else {
        Tip("To show the picture only inside a circle, heart or text: select the picture and the shape together, then Mask to shape.") {
            Icon(
                Icons.Default.RadioButtonUnchecked,
                null,
                modifier = Modifier.size(16.dp),
                tint = BB.secondary,
            )
        }
    }
    BarDivider()

    // backgroundRemoved describes this photo. A non-null removingBackground means a removal is
    // running, and that disables the toggle and marks it busy.
    val background = state.backgroundRemoved(item.id)
    val removingBackground = state.removingBackground != null
    // The click handler asks backgroundRemoved again at click time instead of using the value
    // captured at composition.
    BarToggle(
        "Remove background", Icons.Default.PersonOutline,
        background, removingBackground,
        "Cut the subject out. Click again to bring the background back.",
    ) { state.setBackgroundRemoved(!state.backgroundRemoved(item.id)) }

    // Laser-ready works the same way: a per-photo on flag, plus a busy flag while enhancingPhoto
    // is set.
    val laserReady = state.isLaserReady(item.id)
    val enhancing = state.enhancingPhoto != null
    BarToggle(
        "Laser-ready", Icons.Default.AutoFixHigh,
        laserReady, enhancing,
        "One-click cleanup: brighter shadows, less grain, full black-to-white range",
    ) { state.setLaserReady(!state.isLaserReady(item.id)) }

    // Invert reads as off when the selection has no image adjustments.
    val inverted = state.photoAdjustments?.invert ?: false
    BarToggle(
        "Invert", Icons.Default.Brightness6,
        inverted, false,
        "Burn the light parts instead (slate, black tiles, anodized aluminium)",
    ) { state.adjustPhoto { it.copy(invert = !it.invert) } }

    BarDivider()

    // The adjust menu's open flag is local to this bar and resets when the bar leaves composition.
    var adjusting by remember { mutableStateOf(false) }
    Box {
        BarButton("Adjust", Icons.Default.Tune, "Brightness, contrast, gamma and sharpen") { adjusting = true }
        DropdownMenu(expanded = adjusting, onDismissRequest = { adjusting = false }) {
            PhotoAdjustSliders(state)
        }
    }

    // The styles flag is kept as a MutableState object rather than only a delegate, so
    // DitherMenuItems can close the menu itself.
    val stylesState = remember { mutableStateOf(false) }
    var stylesOpen by stylesState
    Box {
        // The button title shows the current style's label, or just "Style: " when no single photo
        // is selected.
        BarButton(
            title = "Style: ${state.photoDither?.label ?: ""}",
            icon = Icons.Default.ArrowDropDown,
            help = "How the photo becomes dots: Stucki and Jarvis for most photos, Halftone for a newspaper look, Threshold for plain black and white",
        ) { stylesOpen = true }
        DropdownMenu(expanded = stylesOpen, onDismissRequest = { stylesOpen = false }) {
            // The menu gets the open flag, so choosing a style can dismiss it.
            DitherMenuItems(state, stylesState)
        }
    }

    // The check icon mirrors showBurnPreview, and each click flips it.
    BarButton(
        title = "Preview",
        icon = if (state.showBurnPreview) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
        help = "Show the photo as it will burn",
    ) { state.showBurnPreview = !state.showBurnPreview }

    BarDivider()

    // Trace hands the selection to traceSelection with false as its argument.
    BarButton(
        title = "Trace",
        icon = Icons.Default.Gesture,
        help = "Turn this picture into shapes you can cut and edit",
    ) { state.traceSelection(false) }
}

@Composable
private fun BarToggle(
    title: String,
    icon: ImageVector,
    on: Boolean,
    busy: Boolean,
    help: String,
    action: () -> Unit,
) {
    // Every toggle is wrapped in a Tip, so its help text shows on hover.
    Tip(help) {
        BarToggleContent(on, busy, action, icon, title)
    }
}

// Photo adjustment sliders with a reset button; the threshold slider is shown only
// when the selected item's layer is dithered by threshold.
@Composable
fun PhotoAdjustSliders(state: AppState, modifier: Modifier = Modifier) {
    // Falls back to default adjustments, so the sliders still draw when no image is selected.
    // Their changes then go nowhere, because adjustPhoto returns early.
    val a = state.photoAdjustments ?: ImageAdjustments()
    Column(modifier.width(330.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        AdjustRow("Brightness", a.brightness, -1.0..1.0, false) { v -> state.adjustPhoto { it.copy(brightness = v) } }
        AdjustRow("Contrast", a.contrast, -1.0..1.0, false) { v -> state.adjustPhoto { it.copy(contrast = v) } }
        // Gamma is multiplicative, so its neutral value is 1 where the others use 0.
        AdjustRow("Gamma", a.gamma, 0.2..3.0, false) { v -> state.adjustPhoto { it.copy(gamma = v) } }
        AdjustRow("Sharpen", a.sharpen, 0.0..2.0, false) { v -> state.adjustPhoto { it.copy(sharpen = v) } }
        // The threshold slider appears only when the selected item's layer uses THRESHOLD dither.
        // It writes to the layer, not the photo.
        state.selectedItem?.let { state.document.layer(it.layerID) }
            ?.takeIf { it.dither == DitherMethod.THRESHOLD }
            ?.let { layer ->
                AdjustRow("Threshold", layer.threshold.toDouble(), 10.0..245.0, true) {
                    // The slider value is truncated to a whole number, so 127.8 is stored as 127.
                    state.updateLayer(
                        layer.copy(threshold = it.toInt())
                    )
                }
            }
        Row {
            Spacer(Modifier.weight(1f))
            // Reset restores the neutral values and leaves invert alone. It is enabled only while
            // one of the four values differs from neutral.
            TextButton(
                { state.adjustPhoto { it.copy(brightness = 0.0, contrast = 0.0, gamma = 1.0, sharpen = 0.0) } },
                enabled = a.brightness != 0.0 || a.contrast != 0.0 || a.gamma != 1.0 || a.sharpen != 0.0
            ) {
                Text("Reset")
            }
        }
    }
}

// Dither choices of the photo bar's styles menu; picking one applies it and closes the menu.
@Composable
private fun ColumnScope.DitherMenuItems(state: AppState, stylesState: MutableState<Boolean>) {
            // Lists every DitherMethod. Choosing one sets the layer's dither and then closes the
            // styles menu through the shared flag.
            DitherMethod.entries.forEach { d ->
                DropdownMenuItem(
                    text = { DitherMenuItemText(state, d) },
                    onClick = {
                        state.setPhotoDither(d)
                        stylesState.value = false
                    },
                )
            }
}

/**
 * A photo-bar tool button. Tinted ember when its feature is on; dims and reads
 * "…" while busy.
 */
@Composable
private fun BarToggleContent(
    on: Boolean,
    busy: Boolean,
    action: () -> Unit,
    icon: ImageVector,
    title: String,
) {
    // While busy, the row ignores clicks, and its icon and text dim to the secondary colour. When
    // on, it gets a translucent ember background.
    Row(
        Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (on) BB.ember.copy(alpha = 0.28f) else Color.Transparent)
            .clickable(enabled = !busy, onClick = action)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp),
            tint = if (busy) BB.secondary else BB.ember)
        // Busy titles get an ellipsis, and wrapping is off so the bar keeps one line.
        Text(if (busy) "$title…" else title, color = if (busy) BB.secondary else BB.text, fontSize = 12.sp,
            softWrap = false, maxLines = 1)
    }
}

/** A dither menu entry: the method's name, ticked when it is the selected photo's. */
@Composable
private fun DitherMenuItemText(state: AppState, d: DitherMethod) {
    // Unticked entries are padded with spaces so their names line up roughly with the ticked one.
    Text((if (state.photoDither == d) "✓ " else "    ") + d.label, fontSize = 12.sp)
}

@Composable
private fun AdjustRow(
    title: String,
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    whole: Boolean = false,
    set: (Double) -> Unit,
) {
    // The range is converted to floats once, because Slider works in Float.
    val lo = range.start.toFloat()
    val hi = range.endInclusive.toFloat()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = BB.secondary, fontSize = 11.sp, modifier = Modifier.width(96.dp))
        // The slider position is clamped to the range, so a stored value outside it sits at the
        // nearest end. The label beside it still shows the real value.
        Slider(
            value = value.toFloat().coerceIn(lo, hi),
            onValueChange = { set(it.toDouble()) },
            valueRange = lo..hi,
            modifier = Modifier.weight(1f).height(18.dp),
        )
        // Whole-number rows drop the fraction. The others show two decimals, so 0.5 reads "0.50".
        Text(if (whole) value.toInt().toString() else "%.2f".format(value), color = BB.text, fontSize = 11.sp,
            modifier = Modifier.width(44.dp))
    }
}

/**
 * Crop dialog for the job item whose photo is being cropped; closing it clears the
 * cropping selection.
 */
@Composable
fun CropPhotoDialog(state: AppState) {
    // No window is shown when nothing is being cropped or the item with that id is no longer in
    // the document.
    val id = state.croppingPhotoID ?: return
    val item = state.document.items.firstOrNull { it.id == id } ?: return
    DialogWindow(
        onCloseRequest = { state.croppingPhotoID = null },
        title = "Crop photo",
        state = rememberDialogState(position = WindowPosition.Aligned(Alignment.Center), size = DpSize(860.dp, 700.dp)),
        resizable = true,
    ) {
        // Both the window's close button and the content's close callback clear croppingPhotoID,
        // which removes the dialog. The panel colour behind the content keeps its text readable.
        VelneZoTheme {
            Surface(Modifier.fillMaxSize(), color = BB.panel) { CropPhotoContent(state, item, close = { state.croppingPhotoID = null }) }
        }
    }
}

/**
 * The drag logic lives in CropPhotoPointerInput. This function owns the state it shares with that
 * logic, draws the picture with the crop overlay, and applies or cancels the crop.
 */
@Composable
internal fun CropPhotoContent(state: AppState, item: JobItem, close: () -> Unit) {
    // The crop box in the item's displayed, post-flip 0..1 space. A crop is applied to the picture
    // itself and no crop box is kept, so each crop starts from a fresh box.
    val boxState = remember { mutableStateOf(Rect(0.2, 0.2, 0.6, 0.6, false)) }
    var box by boxState
    var ratioIndex by remember { mutableStateOf(0) }
    var ratioOpen by remember { mutableStateOf(false) }
    val boxRatio = RATIOS[ratioIndex].second
    // The drag input reads the box and the ratio through these holders; the ratio is turned into
    // the box's 0..1 space the way the ratio menu below does it.
    val current = rememberUpdatedState(box)
    // rememberUpdatedState gives the long-lived pointer handler the latest box and ratio without
    // restarting it. The ratio is converted to box space, and it is null when the ratio is free.
    val currentRatio = rememberUpdatedState(boxRatio?.let { it * item.height / max(item.width, 0.001) })
    // The grabbed handle, the box at the start of a drag, and the distance dragged so far persist
    // across drag events. They are handed to the pointer handler together with boxState, which it
    // updates.
    val grabbed = remember { mutableStateOf<CropHandle?>(null) }
    val start = remember { mutableStateOf(box) }
    val travelled = remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    // The picture is decoded once per item and image data; the box's fractions are of the item's
    // width and height, so it fills the square, mirrored as the bed shows it.
    val content = item.content as? ItemContent.Image
    // Stays null when the item is not an image or decoding fails. In that case only the overlay is
    // drawn.
    val bitmap = remember(item.id, content?.data) {
        content?.data?.let { data -> AwtImaging.upright(data)?.toComposeImageBitmap() }
    }

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Crop photo")
        // The pointer input is keyed on Unit, so it is installed once and relies on the
        // updated-state holders above.
        Box(Modifier.size(360.dp).pointerInput(Unit, CropPhotoPointerInput(density, current, currentRatio, grabbed, start, travelled, boxState))) {
            bitmap?.let {
                // A scale of -1 mirrors the picture to match the item's flips. FillBounds
                // stretches it over the square, so box fractions line up with the item's width and
                // height.
                Image(it, "Crop source", Modifier.fillMaxSize().scale(if (item.flipX) -1f else 1f, if (item.flipY) -1f else 1f), contentScale = ContentScale.FillBounds)
            }
            Canvas(Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                // Converts the box's 0..1 fractions into canvas pixels.
                val sel = androidx.compose.ui.geometry.Rect(
                    (box.minX * w).toFloat(), (box.minY * h).toFloat(),
                    (box.maxX * w).toFloat(), (box.maxY * h).toFloat(),
                )
                // Dim everything outside the box with an even-odd cutout (no BlendMode needed).
                val shade = Path().apply {
                    // With even-odd filling, the area inside both rectangles counts twice and
                    // stays unfilled, so only the outside is darkened.
                    fillType = PathFillType.EvenOdd
                    addRect(androidx.compose.ui.geometry.Rect(0f, 0f, w, h))
                    addRect(sel)
                }
                drawPath(shade, color = Color.Black.copy(alpha = 0.6f))
                // Rule-of-thirds grid inside the box.
                for (k in 1 until 3) {
                    // k = 1 and 2 place the lines at one third and two thirds of the box.
                    val fx = sel.left + sel.width * k / 3
                    val fy = sel.top + sel.height * k / 3
                    drawLine(Color.White.copy(alpha = 0.45f), Offset(fx, sel.top), Offset(fx, sel.bottom), strokeWidth = 1f)
                    drawLine(Color.White.copy(alpha = 0.45f), Offset(sel.left, fy), Offset(sel.right, fy), strokeWidth = 1f)
                }
                drawRect(Color.White, topLeft = sel.topLeft, size = sel.size, style = Stroke(width = 1.5f))

                // Square handles: corners always, the other non-MOVE handles only without a fixed ratio.
                val half = 5.5.dp.toPx()
                for (hd in CropHandle.entries) {
                    // MOVE has no handle of its own. Edge handles are hidden under a fixed ratio,
                    // leaving only the corners.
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
                // The button label is the current ratio's name.
                OutlinedButton(onClick = { ratioOpen = true }) {
                    Text(RATIOS[ratioIndex].first, fontSize = 12.sp)
                }
                DropdownMenu(expanded = ratioOpen, onDismissRequest = { ratioOpen = false }) {
                    RATIOS.forEachIndexed { i, (label, value) ->
                        DropdownMenuItem(
                            text = { Text(label, fontSize = 12.sp) },
                            onClick = {
                                ratioIndex = i; ratioOpen = false
                                // Apply at once: the largest box of that ratio (w:h on the poster),
                                // centered on the current box, within the 0..1 extent.
                                val k = value?.let { it * item.height / max(item.width, 0.001) }
                                if (k != null) {
                                    // Starts at full width with height 1/k, and switches to full
                                    // height with width k if that is too tall. Worked through for
                                    // Square on an item 200 wide and 100 tall: k = 0.5, so hh = 2,
                                    // which becomes hh = 1 and w = 0.5. A box centred at 0.8
                                    // across is then clamped to cx = 0.75, giving Rect(0.5, 0,
                                    // 0.5, 1). Choosing Free leaves the box as it is.
                                    var w = 1.0; var hh = 1 / k
                                    if (hh > 1.0) { hh = 1.0; w = k }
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
        // Cancel closes the dialog without changing anything.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = close) { Text("Cancel") }
            // Under flipX, the photo's left edge is 1 − maxX. Crop y is measured from the bottom
            // unless flipY is set, so a box from 0.1 to 0.4 down an unflipped photo gives uy =
            // 0.6. cropSelectedPhoto is called only after this item has been made the sole
            // selection.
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
