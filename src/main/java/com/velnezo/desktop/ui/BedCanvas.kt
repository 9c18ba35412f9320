package com.velnezo.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.BoxHandle
import com.velnezo.core.GrayBitmap
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.LayerMode
import com.velnezo.core.NodeRef
import com.velnezo.core.Point2
import com.velnezo.core.Polyline
import com.velnezo.core.Rect
import com.velnezo.core.SelectionBox
import com.velnezo.core.Shapes
import com.velnezo.core.roundedHalfAwayFromZero
import com.velnezo.desktop.AppState
import com.velnezo.desktop.selectedItems
import com.velnezo.desktop.selectionBounds
import com.velnezo.desktop.isMultiSelection
import com.velnezo.desktop.editPaths
import com.velnezo.desktop.editingItem
import com.velnezo.desktop.visibleHandleNodes
import com.velnezo.desktop.platform.AwtImaging
import java.awt.image.BufferedImage
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Step sizes in mm with their menu labels; 3.175, 6.35 and 12.7 are 1/8, 1/4 and 1/2 inch at 25.4
 * mm per inch.
 */
private val SNAP_STEPS = listOf(0.5 to "0.5 mm", 1.0 to "1 mm", 5.0 to "5 mm", 10.0 to "10 mm", 3.175 to "\u215B in", 6.35 to "\u00BC in", 12.7 to "\u00BD in")

/** Tint of light marks for the given material. */
fun markTint(material: String?): Color = when (material) {
    "Denim" -> Color(0.86f, 0.76f, 0.55f)
    "Anodized aluminum" -> Color(0.84f, 0.86f, 0.88f)
    else -> Color(0.82f, 0.82f, 0.82f)
}

/**
 * Converts row-major 8-bit gray to opaque ARGB, copying the gray level into red, green and blue.
 */
private fun GrayBitmap.toImageBitmap(): ImageBitmap {
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    for (i in pixels.indices) {
        // Masks the signed byte to 0..255, so a stored -1 becomes 255 (white) rather than a
        // negative channel.
        val v = pixels[i].toInt() and 0xff
        // Index i maps to column i % width and row i / width; with width 4, i = 9 lands at (1, 2).
        img.setRGB(i % width, i / width, (0xff shl 24) or (v shl 16) or (v shl 8) or v)
    }
    return img.toComposeImageBitmap()
}

/** Laser-head crosshair and ring at a view position. */
private fun DrawScope.drawLaserHead(p: Offset) {
    val c = Color(1f, 0.25f, 0.2f)
    drawLine(c.copy(alpha = 0.8f), p - Offset(14f, 0f), p + Offset(14f, 0f), strokeWidth = 1f)
    drawLine(c.copy(alpha = 0.8f), p - Offset(0f, 14f), p + Offset(0f, 14f), strokeWidth = 1f)
    drawCircle(c, 6f, p, style = Stroke(2f))
}

@Composable
fun BedCanvas(state: AppState, modifier: Modifier = Modifier) {
    // The holders themselves go to the pointer handlers; the delegates read them here.
    val zoomHolder = remember { mutableStateOf(1f) }
    var zoom by zoomHolder
    val panHolder = remember { mutableStateOf(Offset.Zero) }
    var pan by panHolder
    // Snap on/off and step are read once from prefs and written back on every change below.
    var snap by remember { mutableStateOf(state.prefs.getBoolean("snapToGrid", true)) }
    var snapStep by remember { mutableStateOf(state.prefs.getDouble("snapStep", 1.0)) }
    /** Drag-select in progress: from/to view points; null when not marquee-selecting. */
    val marqueeHolder = remember { mutableStateOf<Pair<Offset, Offset>?>(null) }
    var marquee by marqueeHolder
    // These caches live as long as this composable and are shared by every frame.
    val pathCache = remember { HashMap<JobItem, List<Polyline>>() }
    val imageCache = remember { HashMap<String, ImageBitmap>() }
    val previewCache = remember { HashMap<GrayBitmap, ImageBitmap>() }
    val measurer = rememberTextMeasurer()
    /** Handlers are created once (pointerInput keys never change); they read the CURRENT state through this. */
    val currentState = rememberUpdatedState(state)
    /** Live cursor position in view px while pen-drawing (for the rubber band). */
    val penHoverHolder = remember { mutableStateOf<Offset?>(null) }
    var penHover by penHoverHolder
    /** Time and view position of the last pen click. */
    val lastPenClick = remember { mutableStateOf(0L to Offset.Zero) }
    /** Live rotation degrees + where, shown as a readout in the view while rotating a box. */
    val rotateLabelHolder = remember { mutableStateOf<Pair<Double, Offset>?>(null) }
    var rotateLabel by rotateLabelHolder
    val focusManager = LocalFocusManager.current
    /** Entering point-edit or pen mode releases keyboard focus. */
    val editingPointsID = state.editingPointsID
    val drawing = state.isDrawing
    // Runs whenever either key changes, but only clears focus on entering a mode; leaving one does
    // not restore focus.
    LaunchedEffect(editingPointsID, drawing) {
        if (state.editingPointsID != null || state.isDrawing) focusManager.clearFocus()
    }

    BoxWithConstraints(
        modifier
            .clipToBounds()
            .background(Color(0.09f, 0.085f, 0.08f)),
    ) {
        val margin = 28f
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        val bedW = state.profile.workWidth
        val bedH = state.profile.workHeight
        // Pixels per mm that fit the whole bed inside a 28 px margin; a 1000x700 view and a
        // 400x300 bed give min(944/400, 644/300) ≈ 2.15.
        val fit = minOf((w - margin * 2) / bedW.toFloat(), (h - margin * 2) / bedH.toFloat())
        val scale = fit * zoom
        // Centres the scaled bed in the view, then shifts it by the user's pan.
        val originX = (w - (bedW * scale).toFloat()) / 2f + pan.x
        val originY = (h - (bedH * scale).toFloat()) / 2f + pan.y
        // Bed-to-view mapping for this composition.
        val map = BedMapping(scale, Offset(originX, originY), bedH)
        // Handlers capture state objects; `rememberUpdatedState` hands them the
        // fresh transform/settings through a reference that never changes.
        val mapState = rememberUpdatedState(map)
        val snapState = rememberUpdatedState(snap)
        val stepState = rememberUpdatedState(snapStep)

        val zoomState = rememberUpdatedState(zoom)

        // Point-edit reach is 8 screen px.
        val ui = LocalDensity.current.density
        // Pointer reach in bed mm: 8 dp times density gives px, divided by px per mm; density 2 at
        // scale 4 gives 4 mm.
        SideEffect { state.pointReach = 8.0 * ui / scale }

        Canvas(
            Modifier.fillMaxSize()
                .pointerInput(Unit, BedPointerHandler(currentState, penHoverHolder, mapState, zoomHolder, panHolder, zoomState))
                .pointerInput(
                    Unit,
                    BedGestureHandler(
                        focusManager, ui, mapState, currentState,
                        lastPenClick, snapState, stepState,
                        marqueeHolder, rotateLabelHolder,
                    ),
                ),
        ) {
            drawBed(state, map, measurer)

            for (item in state.document.items) {
                if (item.hidden) continue
                // Items outside the active sheet filter are drawn faded.
                val faint = state.sheetFilter != null && item.sheet != state.sheetFilter
                // The whole item is drawn into one layer at 15% alpha, so overlapping strokes fade
                // as a group instead of stacking; every saveLayer here is paired with the restore
                // after drawItem.
                if (faint) drawContext.canvas.saveLayer(
                    androidx.compose.ui.geometry.Rect(Offset.Zero, size),
                    Paint().apply { alpha = 0.15f },
                )
                drawItem(state, item, map, PathLookup(pathCache, currentState), imageCache, previewCache)
                if (faint) drawContext.canvas.restore()
            }
            // The laser-head position marker while connected.
            state.status?.takeIf { state.isConnected }?.let { s ->
                drawLaserHead(map.view(s.machineX, s.machineY))
            }

            // Point-edit mode swaps bounding-box selection for node dots.
            val editingItem = state.editingItem
            if (editingItem != null) {
                drawPoints(state, editingItem, map)
            } else if (state.isMultiSelection) {
                drawMultiSelection(state, map)
            } else state.selectedItem?.let { item ->
                drawSelection(item, map)
            }

            // Pen rubber band: the smoothed line through the placed points and
            // the cursor, with the placed points as dots (the first one larger and white).
            state.penPoints?.let { pts ->
                val live = penHover
                // The cursor is mapped back to bed mm and appended as the last point so the band
                // follows it.
                val all = pts + listOfNotNull(live?.let { Point2(map.bedX(it.x), map.bedY(it.y)) })
                if (all.size >= 2) {
                    val ink = Shapes.penLine(all, false, state.penSmooth).points
                    for (i in 1 until ink.size) {
                        drawLine(BB.ember, map.view(ink[i - 1].x, ink[i - 1].y), map.view(ink[i].x, ink[i].y), strokeWidth = 1.5f)
                    }
                }
                pts.forEachIndexed { i, p ->
                    val sp = map.view(p.x, p.y)
                    // The first point is drawn larger and white.
                    drawCircle(if (i == 0) Color.White else BB.ember, if (i == 0) 5f else 3.5f, sp)
                    drawCircle(BB.ember, if (i == 0) 5f else 3.5f, sp, style = Stroke(1.5f))
                }
            }

            // Drag-select marquee.
            marquee?.let { (a, b) ->
                val tl = Offset(minOf(a.x, b.x), minOf(a.y, b.y))
                val size = Size(abs(a.x - b.x), abs(a.y - b.y))
                drawRect(BB.ember.copy(alpha = 0.08f), tl, size)
                drawRect(
                    BB.ember, tl, size,
                    style = Stroke(1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f))),
                )
            }
            // Rotation readout near the cursor.
            rotateLabel?.let { (deg, at) ->
                val text = measurer.measure("${deg.roundedHalfAwayFromZero().toInt()}°", TextStyle(color = BB.text, fontSize = 12.sp))
                // The readout is centred on a point offset up and right of the cursor, scaled by
                // density.
                val pos = at + Offset(26f, -18f) * ui
                val pad = Size(text.size.width + 12f * ui, text.size.height + 4f * ui)
                drawRoundRect(BB.panelRaised, topLeft = pos - Offset(pad.width / 2, pad.height / 2), size = pad, cornerRadius = CornerRadius(5f * ui))
                drawText(text, topLeft = pos - Offset(text.size.width / 2f, text.size.height / 2f))
            }
        }

        // Snap and zoom controls.
        Row(
            Modifier.align(Alignment.BottomEnd).padding(8.dp).background(BB.panelRaised, RoundedCornerShape(8.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Prefs round-trip doubles, so the step is matched with a tolerance; an unlisted step
            // falls back to a raw mm label.
            val stepLabel = SNAP_STEPS.firstOrNull { abs(it.first - snapStep) < 0.001 }?.second ?: "$snapStep mm"
            ContextMenuArea(items = {
                SNAP_STEPS.map { (mm, label) ->
                    ContextMenuItem(
                        label = (if (abs(mm - snapStep) < 0.001) "\u2713 " else "    ") + "Snap " + label,
                        onClick = { snapStep = mm; snap = true; state.prefs.putDouble("snapStep", mm); state.prefs.putBoolean("snapToGrid", true) },
                    )
                }
            }) {
                TextButton(onClick = { snap = !snap; state.prefs.putBoolean("snapToGrid", snap) }) {
                    Text(if (snap) "Snap $stepLabel" else "No snap", color = if (snap) BB.ember else BB.secondary, fontSize = 12.sp)
                }
            }
            // Zoom steps by a factor of 1.5 between 1x and 8x (1, 1.5, 2.25, ...); reaching 1x
            // also re-centres by dropping the pan.
            IconButton(onClick = { zoom = max(1f, zoom / 1.5f); if (zoom == 1f) pan = Offset.Zero }) {
                Icon(Icons.Filled.Remove, null, tint = BB.secondary, modifier = Modifier.size(14.dp))
            }
            TextButton(onClick = { zoom = 1f; pan = Offset.Zero }) {
                Text("${(zoom * 100).roundToInt()}%", fontSize = 12.sp)
            }
            IconButton(onClick = { zoom = min(8f, zoom * 1.5f) }) {
                Icon(Icons.Filled.Add, null, tint = BB.secondary, modifier = Modifier.size(14.dp))
            }
        }
    }
}

/** Quantize a bed-mm coordinate onto the snap grid (off when step ≤ 0). */
internal fun onGrid(stepState: State<Double>, v: Double): Double =
    if (stepState.value > 0) Math.round(v / stepState.value) * stepState.value else v

/** Engraving paths per item, cached across frames; the cache is cleared once it holds more than 300 items. */
internal fun pathsOf(pathCache: HashMap<JobItem, List<Polyline>>, current: State<AppState>, item: JobItem): List<Polyline> =
    pathCache.getOrPut(item) {
        // The clear happens inside getOrPut before the new entry is stored, so the cache drops
        // to this one item.
        if (pathCache.size > 300) pathCache.clear()
        current.value.generator().paths(item)
    }

/** Draw the bed: material, grid, border, mm rulers. */
private fun DrawScope.drawBed(state: AppState, map: BedMapping, measurer: TextMeasurer) {
    val bedW = state.profile.workWidth
    val bedH = state.profile.workHeight
    // The bed's y axis runs upward, so the view's top-left corner is bed (0, bedH).
    val tl = map.view(0.0, bedH)
    val br = map.view(bedW, 0.0)
    val size = Size(br.x - tl.x, br.y - tl.y)

    drawRect(
        if (state.materialMarksLight) Color(0.22f, 0.22f, 0.22f) else BB.wood.copy(alpha = 0.92f),
        tl,
        size,
    )

    // Grid every 10 mm, 5 mm or 1 mm depending on zoom.
    val step = if (map.scale > 12f) 1.0 else if (map.scale > 5f) 5.0 else 10.0
    val gridColor = Color.Black.copy(alpha = 0.10f)
    // Starts one step in and stops short of the far edge; the border covers both edges.
    var x = step
    while (x < bedW) {
        drawLine(gridColor, map.view(x, 0.0), map.view(x, bedH), strokeWidth = 0.5f)
        x += step
    }
    var y = step
    while (y < bedH) {
        drawLine(gridColor, map.view(0.0, y), map.view(bedW, y), strokeWidth = 0.5f)
        y += step
    }

    // Border.
    drawRect(Color.Black.copy(alpha = 0.4f), tl, size, style = Stroke(1f))

    // mm rulers every 50 mm.
    val rulerStyle = TextStyle(color = BB.secondary, fontSize = 10.sp)
    var rx = 0.0
    while (rx <= bedW) {
        drawRuler(rulerStyle, measurer, rx.toInt().toString(), map.view(rx, 0.0) + Offset(-6f, 4f))
        rx += 50
    }
    // The y labels start at 50 so the 0 label is not drawn twice at the corner.
    var ry = 50.0
    while (ry <= bedH) {
        drawRuler(rulerStyle, measurer, ry.toInt().toString(), map.view(0.0, ry) + Offset(-24f, -7f))
        ry += 50
    }
    drawRuler(
        rulerStyle,
        measurer,
        "front",
        map.view(bedW / 2, 0.0) + Offset(-14f, 16f),
        rulerStyle.copy(color = BB.secondary.copy(alpha = 0.6f)),
    )
}

/** Draws a ruler label only when its anchor lies inside the canvas. */
private fun DrawScope.drawRuler(
    base: TextStyle, measurer: TextMeasurer, text: String, at: Offset,
    style: TextStyle = base,
) {
    // Only the anchor is tested; a label starting just inside may still run past the right or
    // bottom edge.
    if (at.x >= 0f && at.y >= 0f && at.x < size.width - 1f && at.y < size.height - 1f) {
        drawText(measurer, text, topLeft = at, style = style)
    }
}

/** Colour matrix that inverts the image and tints it with [t]. */
private fun invertTint(t: Color): ColorMatrix = ColorMatrix(
    floatArrayOf(
        -t.red, 0f, 0f, 0f, 255f * t.red,
        0f, -t.green, 0f, 0f, 255f * t.green,
        0f, 0f, -t.blue, 0f, 255f * t.blue,
        0f, 0f, 0f, 1f, 0f,
    ),
)

private fun DrawScope.drawItem(
    state: AppState,
    item: JobItem,
    map: BedMapping,
    pathsOf: (JobItem) -> List<Polyline>,
    imageCache: HashMap<String, ImageBitmap>,
    previewCache: HashMap<GrayBitmap, ImageBitmap>,
) {
    val layer = state.document.layer(item.layerID)
    // A missing layer counts as enabled; only an explicitly disabled layer is faded to 25%.
    val alpha = if (layer?.enabled != false) 1f else 0.25f
    val color = layerColor(layer, state.document).copy(alpha = alpha)

    val content = item.content
    if (content is ItemContent.Image) {
        // Burn preview: draw the would-burn bitmap instead of the live image;
        // falls back to the live image when there is none.
        val preview = if (state.showBurnPreview && alpha == 1f) state.burnPreview(item) else null
        val imageBitmap: ImageBitmap = if (preview != null) {
            // Preview bitmaps are cached by GrayBitmap key; past 40 entries the cache is emptied
            // before adding.
            previewCache.getOrPut(preview) { if (previewCache.size > 40) previewCache.clear(); preview.toImageBitmap() }
        } else {
            imageCache.getOrPut(pictureKey(item, content.data)) {
                // This return leaves drawItem entirely: an image that fails to decode draws
                // nothing and is not cached, so decoding is retried next frame.
                AwtImaging.upright(content.data)?.toComposeImageBitmap() ?: return
            }
        }
        // Draw in the item's own frame: centred, rotated, mirrored.
        val center = map.view(item.x + item.width / 2, item.y + item.height / 2)
        val wPx = (item.width * map.scale).toFloat()
        val hPx = (item.height * map.scale).toFloat()
        // The crop outline, in the item's frame, clips the picture.
        val clip = item.clip?.let { polys ->
            Path().apply {
                // Even-odd filling lets inner rings of the crop outline cut holes; rings with
                // fewer than 3 points are skipped.
                fillType = PathFillType.EvenOdd
                for (poly in polys) {
                    if (poly.points.size < 3) continue
                    poly.points.forEachIndexed { i, p ->
                        val px = -wPx / 2 + p.x.toFloat() * wPx
                        val py = hPx / 2 - p.y.toFloat() * hPx
                        if (i == 0) moveTo(px, py) else lineTo(px, py)
                    }
                    close()
                }
            }
        }
        // Order matters: translate, then rotate, then mirror, then clip, so the clip path turns
        // and flips with the picture. The angle is negated because the view flips the bed's y
        // axis.
        withTransform({
            translate(center.x, center.y)
            rotate(-item.rotation.toFloat(), Offset.Zero)
            scale(if (item.flipX) -1f else 1f, if (item.flipY) -1f else 1f, Offset.Zero)
            clip?.let { clipPath(it) }
        }) {
            // At least 1 px each way, so very small items still draw.
            val dst = IntSize(wPx.roundToInt().coerceAtLeast(1), hPx.roundToInt().coerceAtLeast(1))
            val topLeft = IntOffset((-wPx / 2).roundToInt(), (-hPx / 2).roundToInt())
            if (preview != null && state.materialMarksLight) {
                // Light marks on a dark base: the inverted preview tinted with the material colour.
                drawRect(Color(0.2f, 0.2f, 0.2f), topLeft = Offset(-wPx / 2, -hPx / 2), size = Size(wPx, hPx))
                // Screen over dark grey lightens only where the preview marks, giving light marks
                // in the material tint.
                drawImage(imageBitmap, dstOffset = topLeft, dstSize = dst, colorFilter = ColorFilter.colorMatrix(invertTint(markTint(state.material))), blendMode = BlendMode.Screen)
            } else if (preview != null) {
                // Burn preview multiplied over the wood colour.
                drawRect(BB.wood, topLeft = Offset(-wPx / 2, -hPx / 2), size = Size(wPx, hPx))
                // Multiply darkens the wood only where the preview is dark; white leaves it
                // unchanged.
                drawImage(imageBitmap, dstOffset = topLeft, dstSize = dst, blendMode = BlendMode.Multiply)
            } else {
                // Live image, inverted when its adjustments ask for it.
                val colorFilter = if (content.adjustments.invert) ColorFilter.colorMatrix(invertTint(Color.White)) else null
                drawImage(imageBitmap, dstOffset = topLeft, dstSize = dst, alpha = alpha, colorFilter = colorFilter)
            }
        }
        return
    }

    // Vector items: outline their engraving paths, dashed while the layer is disabled.
    val path = Path()
    // Non-zero winding is used for the translucent fill on FILL layers.
    path.fillType = PathFillType.NonZero
    pathsOf(item).forEach { poly ->
        val first = poly.points.firstOrNull() ?: return@forEach
        val f = map.view(first.x, first.y)
        path.moveTo(f.x, f.y)
        poly.points.drop(1).forEach { p ->
            val sp = map.view(p.x, p.y)
            path.lineTo(sp.x, sp.y)
        }
        if (poly.closed) path.close()
    }
    // alpha < 1 only when the layer is disabled.
    if (alpha < 1f) {
        val dimmed = layerColor(layer, state.document).copy(alpha = 0.8f)
        drawPath(path, dimmed, style = Stroke(width = 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f))))
    } else {
        // The fill uses 35% of the stroke's alpha.
        if (layer?.mode == LayerMode.FILL) drawPath(path, color.copy(alpha = color.alpha * 0.35f))
        drawPath(path, color, style = Stroke(width = 1f))
    }
}

/** Outline of a (rotated) box in view space. */
private fun boxPath(frame: Rect, rotation: Double, map: BedMapping): Path =
    Path().apply {
        // Corners in this order trace the box outline without crossing.
        listOf(BoxHandle.BOTTOM_LEFT, BoxHandle.BOTTOM_RIGHT, BoxHandle.TOP_RIGHT, BoxHandle.TOP_LEFT).forEachIndexed { i, h ->
            val p = handleSpot(h, frame, rotation, map)
            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
        }
        close()
    }

private fun DrawScope.drawSelection(item: JobItem, map: BedMapping) {
    val box = boxPath(item.frame, item.rotation, map)
    drawPath(box, BB.ember.copy(alpha = 0.05f))
    drawPath(box, BB.ember, style = Stroke(width = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 3f))))
    drawBoxHandles(item.frame, item.rotation, map)
}

/** A box handle's view-space position (bed mm -> view). */
internal fun handleSpot(h: BoxHandle, frame: Rect, rotation: Double, map: BedMapping): Offset {
    val p = SelectionBox.position(h, frame, rotation)
    return map.view(p.x, p.y)
}

/** Which handles are shown at the box's on-screen size: corners always,
    edge handles only when their side is at least 30 dp long. */
internal fun shownHandles(frame: Rect, map: BedMapping, ui: Float): List<BoxHandle> =
    BoxHandle.entries.filter { h ->
        h.isCorner || (if (h.pullX != 0) frame.height else frame.width) * map.scale >= 30.0 * ui
    }

/** Where a rotate cue sits: out past its corner along the corner's own
    diagonal, away from the box center. */
internal fun cueSpot(h: BoxHandle, frame: Rect, rotation: Double, map: BedMapping, ui: Float): Offset {
    val corner = handleSpot(h, frame, rotation, map)
    val center = map.view(frame.midX, frame.midY)
    val d = corner - center
    // Dividing by at least 1 avoids a zero division when the box shrinks to a point; the cue sits
    // 17 dp past the corner.
    return corner + (d / max(d.getDistance(), 1f)) * (17f * ui)
}

/** A view-space drag box converted to a bed-space rect. */
internal fun bedRect(box: Pair<Offset, Offset>, m: BedMapping): Rect {
    val (a, b) = box
    val x0 = m.bedX(minOf(a.x, b.x))
    val x1 = m.bedX(maxOf(a.x, b.x))
    // View y points down, so the larger view y is the smaller bed y; the result always has
    // non-negative width and height.
    val y0 = m.bedY(maxOf(a.y, b.y))
    val y1 = m.bedY(minOf(a.y, b.y))
    return Rect(x0, y0, x1 - x0, y1 - y0)
}

/** Selection handles: resize squares drawn rotated with the box, plus rotate
    cues (disc, arc and arrowhead) just outside each corner. */
private fun DrawScope.drawBoxHandles(frame: Rect, rotation: Double, map: BedMapping) {
    val ui = density
    val hs = 4.5f * ui // half-size of a resize handle
    for (h in shownHandles(frame, map, ui)) {
        val p = handleSpot(h, frame, rotation, map)
        // Rotating about the handle's own centre keeps each square aligned with the rotated box.
        withTransform({ rotate(-rotation.toFloat(), p) }) {
            drawRect(Color.White, topLeft = p - Offset(hs, hs), size = Size(hs * 2, hs * 2))
            drawRect(
                BB.ember, topLeft = p - Offset(hs, hs), size = Size(hs * 2, hs * 2),
                style = Stroke(1.5f * ui),
            )
        }
    }
    // Rotate cues are drawn on all four corners whatever the box size.
    for (h in BoxHandle.entries.filter { it.isCorner }) {
        val c = cueSpot(h, frame, rotation, map, ui)
        drawCircle(BB.panelRaised, 9f * ui, c)
        val r = 4.5f * ui
        val arc = Path().apply {
            arcTo(
                androidx.compose.ui.geometry.Rect(c, r), startAngleDegrees = 20f, sweepAngleDegrees = 280f, forceMoveTo = true,
            )
        }
        drawPath(arc, BB.ember, style = Stroke(1.5f * ui))
        // Arrowhead at the arc's end (20° + 280° = 300°, in radians).
        val end = 5.2359877f
        val tip = c + Offset(cos(end), sin(end)) * r
        // This points toward increasing angle, which is the arc's sweep direction.
        val tangent = Offset(-sin(end), cos(end)) // direction of travel along the arc
        val radial = Offset(cos(end), sin(end))
        val arrow = Path().apply {
            moveTo((tip + tangent * (3f * ui)).x, (tip + tangent * (3f * ui)).y)
            lineTo((tip + radial * (2.6f * ui)).x, (tip + radial * (2.6f * ui)).y)
            lineTo((tip - radial * (2.6f * ui)).x, (tip - radial * (2.6f * ui)).y)
            close()
        }
        drawPath(arrow, BB.ember)
    }
}

/** Point-edit overlay: the selected segment, the control handles of the
    visible handle nodes, and every node as a dot or square. */
private fun DrawScope.drawPoints(state: AppState, item: JobItem, map: BedMapping) {
    val ui = density
    val nodePaths = state.editPaths
    state.selectedSegment?.let { s ->
        if (s.path in nodePaths.indices && s.segment < nodePaths[s.path].segmentCount) {
            val curve = Path()
            // 33 samples at t = 0, 1/32 ... 1 trace the segment.
            for (k in 0..32) {
                val p = item.transform(nodePaths[s.path].point(s.segment, k / 32.0)).let { map.view(it.x, it.y) }
                if (k == 0) curve.moveTo(p.x, p.y) else curve.lineTo(p.x, p.y)
            }
            drawPath(curve, BB.ember, style = Stroke(3f * ui))
        }
    }
    for (ref in state.visibleHandleNodes) {
        val node = nodePaths.getOrNull(ref.path)?.nodes?.getOrNull(ref.node) ?: continue
        val at = item.transform(node.p).let { map.view(it.x, it.y) }
        listOf(node.hIn, node.hOut).forEach { hp ->
            hp?.let {
                val spot = item.transform(it).let { s -> map.view(s.x, s.y) }
                drawLine(BB.ember.copy(alpha = 0.8f), at, spot, strokeWidth = ui)
                drawCircle(BB.ember, 3.5f * ui, spot)
            }
        }
    }
    // Node markers are sized by how much room they have: many nodes in a
    // small on-screen box shrink so they stay individually grabbable.
    val boxPx = (item.width * item.height * map.scale * map.scale)
    val total = nodePaths.sumOf { it.nodes.size }
    // max(total, 1) keeps an item with no nodes from dividing by zero.
    val spacing = sqrt(boxPx / max(total, 1)) / ui
    val half = (spacing / 5).coerceIn(2.0, 4.5).toFloat() * ui
    nodePaths.forEachIndexed { si, path ->
        path.nodes.forEachIndexed { ni, node ->
            val spot = item.transform(node.p).let { map.view(it.x, it.y) }
            val selected = NodeRef(si, ni) in state.selectedNodes
            // Selected nodes are filled with the accent colour.
            val fill = if (selected) BB.ember else Color.White
            // Smooth nodes are circles; other nodes are squares.
            if (node.smooth) {
                drawCircle(fill, half, spot)
                drawCircle(BB.ember, half, spot, style = Stroke(1.5f * ui))
            } else {
                drawRect(fill, topLeft = spot - Offset(half, half), size = Size(half * 2, half * 2))
                drawRect(BB.ember, topLeft = spot - Offset(half, half), size = Size(half * 2, half * 2), style = Stroke(1.5f * ui))
            }
        }
    }
}

/** Image cache key: byte length plus a hash of 32 bytes from the middle;
    small images use the item id and byte length. */
private fun pictureKey(item: JobItem, data: ByteArray): String =
    if (data.size > 64) "${data.size}-${data.copyOfRange(data.size / 2, data.size / 2 + 32).contentHashCode()}" else "${item.id}-${data.size}"

/** Multi-item selection: each item lightly outlined, the group box in bold. */
private fun DrawScope.drawMultiSelection(state: AppState, map: BedMapping) {
    // Individual outlines, axis-aligned.
    state.selectedItems.forEach { item ->
        val r = item.bounds
        // Axis-aligned bounds: the view's top-left is the bed's (minX, maxY).
        val tl = map.view(r.minX, r.maxY)
        val br = map.view(r.maxX, r.minY)
        drawRect(
            BB.ember.copy(alpha = 0.7f), tl, Size(br.x - tl.x, br.y - tl.y),
            style = Stroke(1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f, 3f))),
        )
    }
    // The group box.
    state.selectionBounds?.let { union ->
        val tl = map.view(union.minX, union.maxY)
        val br = map.view(union.maxX, union.minY)
        drawRect(BB.ember.copy(alpha = 0.04f), tl, Size(br.x - tl.x, br.y - tl.y))
        drawRect(
            BB.ember, tl, Size(br.x - tl.x, br.y - tl.y),
            style = Stroke(1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 3f))),
        )
        // Group-box handles and rotate cues, same as for a single item.
        drawBoxHandles(union, 0.0, map)
    }
}
