package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.LayerMode
import com.velnezo.core.NodeRef
import com.velnezo.core.PenPath
import com.velnezo.core.Point2
import com.velnezo.core.Rect
import com.velnezo.core.Shapes
import com.velnezo.core.TextStyle
import com.velnezo.core.VectorPath
import com.velnezo.core.newId
import com.velnezo.core.relinkingText
import java.util.prefs.Preferences
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

class AppState(private val prefs: Preferences) {

    /** Moves the selected item so its centre sits under the laser head, kept inside the work area. */
    fun centerSelectionOnLaser() {
        val s = status ?: return
        val item = selectedItem ?: return
        // The max(0.0, ...) keeps the upper bound from dropping below 0 when the item is larger
        // than the work area; it then lands at 0.
        val x = clamp(s.machineX - item.width / 2, 0.0, max(0.0, profile.workWidth - item.width))
        val y = clamp(s.machineY - item.height / 2, 0.0, max(0.0, profile.workHeight - item.height))
        updateItem(item.copy(x = x, y = y))
        // A clamped position can be off-centre; a drift over 0.5 is reported.
        if (abs(x + item.width / 2 - s.machineX) > 0.5 || abs(y + item.height / 2 - s.machineY) > 0.5) {
            log("Moved as close to the laser head as the work area allows.")
        }
    }

    fun duplicate(id: String) {
        val src = document.items.firstOrNull { it.id == id } ?: return
        append(
            src.copy(
                id = newId(),
                name = src.name + " copy",
                x = clamp(src.x + 10, 0.0, profile.workWidth - src.width),
                y = clamp(src.y - 10, 0.0, profile.workHeight - src.height),
            )
        )
    }

    fun rotateSelection(degrees: Double) {
        // Kotlin's % keeps the sign, so 350 + 20 gives 10 but -30 stays -30.
        editSelected { it.copy(rotation = (it.rotation + degrees) % 360.0) }
    }

    fun flipSelection(horizontal: Boolean) {
        editSelected { if (horizontal) it.copy(flipX = !it.flipX) else it.copy(flipY = !it.flipY) }
    }

    /** Rotates the whole design about its centre, then shifts it back inside the work area. */
    fun rotateDesign(degrees: Double) {
        val box = designBounds ?: return
        val gx = box.midX
        val gy = box.midY
        val a = degrees * PI / 180
        var items = document.items.map {
            val dx = it.x + it.width / 2 - gx
            val dy = it.y + it.height / 2 - gy
            // This rotates each item's centre about the design centre; each item's own rotation is
            // turned by the same angle.
            val cx = gx + dx * cos(a) - dy * sin(a)
            val cy = gy + dx * sin(a) + dy * cos(a)
            it.copy(x = cx - it.width / 2, y = cy - it.height / 2, rotation = (it.rotation + degrees) % 360.0)
        }
        val nb = items.map { it.bounds }.fold(Rect.NULL) { acc, r -> acc.union(r) }
        if (!nb.isNull) {
            val sx = when {
                // Only one side is corrected per axis. If the design is wider than the work area,
                // the left edge wins and the right may still overflow.
                nb.minX < 0.0 -> -nb.minX
                nb.maxX > profile.workWidth -> profile.workWidth - nb.maxX
                else -> 0.0
            }
            val sy = when {
                nb.minY < 0.0 -> -nb.minY
                nb.maxY > profile.workHeight -> profile.workHeight - nb.maxY
                else -> 0.0
            }
            items = items.map { it.copy(x = it.x + sx, y = it.y + sy) }
        }
        document = document.copy(items = items)
    }

    /** Lays out copies of the selection in a grid; returns how many cells were added. */
    fun makeGrid(columns: Int, rows: Int, spacing: Double): Int {
        if (!requirePro("Copies and fill-the-bed are part of VelneZo Pro.")) return 0
        val items = selectedItems
        val b = selectionBounds ?: return 0
        if (items.isEmpty() || columns < 1 || rows < 1) return 0
        var doc = document
        val copies = mutableListOf<JobItem>()
        var added = 0
        for (r in 0 until rows) {
            for (c in 0 until columns) {
                // The original selection already fills the first cell, so numbering starts at n =
                // 2.
                if (r == 0 && c == 0) continue
                val n = r * columns + c + 1
                // Each cell gets its own copies of the groups, named after the originals.
                val newGroups = HashMap<String, String>()
                val cell = items.map { item ->
                    val g = item.groupID?.let { old ->
                        newGroups.getOrPut(old) {
                            newId().also { ng ->
                                doc.groupName(old)?.let { doc = doc.withGroupName(ng, "$it $n") }
                            }
                        }
                    }
                    item.copy(
                        id = newId(),
                        name = if (items.size == 1) "${item.name} $n" else item.name,
                        x = item.x + c * (b.width + spacing),
                        y = item.y - r * (b.height + spacing),
                        groupID = g,
                    )
                }
                copies += relinkingText(cell, items)
                added++
            }
        }
        document = doc.copy(items = doc.items + copies)
        return added
    }

    fun fillBed(spacing: Double) {
        val b = selectionBounds ?: return
        // Columns run toward +x from the selection's left edge. E.g. workWidth 300, minX 10, width
        // 50, spacing 5 gives (300 - 10 + 5) / 55 = 5.36, so 5 columns; at least one even if the
        // selection doesn't fit.
        val cols = max(1, ((profile.workWidth - b.minX + spacing) / (b.width + spacing)).toInt())
        // Rows stack toward y = 0 from the selection's top edge, matching makeGrid's downward
        // offset. E.g. maxY 200, height 40, spacing 5 gives 205 / 45 = 4 rows.
        val rows = max(1, ((b.maxY + spacing) / (b.height + spacing)).toInt())
        val added = makeGrid(cols, rows, spacing)
        // This logs even when makeGrid added nothing, e.g. when requirePro fails. The count
        // excludes the original's cell.
        log("Added $added copies ($cols \u00d7 $rows).")
    }

    fun setSelectedText(text: String, fontName: String, style: TextStyle? = null) {
        editSelected { item ->
            val content = item.content as? ItemContent.Text ?: return@editSelected item
            item.copy(content = content.copy(text = text, fontName = fontName), style = style ?: item.style)
        }
    }

    var penPoints by mutableStateOf<List<Point2>?>(null)
        private set

    var penSmooth by mutableStateOf(prefs.getBoolean("penSmooth", false))

    fun setPenSmoothing(on: Boolean) {
        penSmooth = on
        prefs.putBoolean("penSmooth", on)
    }

    val isDrawing: Boolean get() = penPoints != null

    var stencilWidth by mutableStateOf(prefs.getDouble("stencilWidth", 1.0))
        private set

    var stencilPerHole by mutableStateOf(prefs.getInt("stencilPerHole", 1))
        private set

    internal var lastStencil: Pair<List<JobItem>, List<JobItem>>? = null

    fun chooseStencilWidth(mm: Double) {
        stencilWidth = mm
        prefs.putDouble("stencilWidth", mm)
        restencil()
    }

    fun chooseStencilPerHole(n: Int) {
        stencilPerHole = n
        prefs.putInt("stencilPerHole", n)
        restencil()
    }

    fun startPen() {
        selection = null
        penPoints = emptyList()
    }

    /** Adds a pen point; clicking near the first point closes the shape, near-duplicates are skipped. */
    fun penAdd(p: Point2, closeDistance: Double) {
        val pts = penPoints ?: return
        val first = pts.firstOrNull()
        // Closing needs at least three points, so a click near the start of a short line just adds
        // a point.
        if (pts.size >= 3 && first != null && hypot(p.x - first.x, p.y - first.y) <= closeDistance) {
            finishPen(true)
            return
        }
        val last = pts.lastOrNull()
        // Points within 0.2 of the last one are dropped as double clicks.
        if (last != null && hypot(p.x - last.x, p.y - last.y) < 0.2) return
        penPoints = pts + p
    }

    fun finishPen(closed: Boolean = false) {
        val pts = penPoints ?: return
        // Pen mode ends before the size check, so too few points discards the drawing.
        penPoints = null
        if (pts.size < (if (closed) 3 else 2)) return
        val line = Shapes.penLine(pts, closed, penSmooth)
        val b = Shapes.bounds(listOf(line))
        if (b.isNull) return
        append(
            JobItem(
                name = if (closed) "Drawn shape" else "Drawn line",
                layerID = layerID(LayerMode.LINE),
                content = ItemContent.Shape(Shapes.normalised(listOf(line))),
                x = b.minX,
                y = b.minY,
                width = max(b.width, 0.01),
                height = max(b.height, 0.01),
                path = PenPath(pts.map { Point2(it.x - b.minX, it.y - b.minY) }, closed, penSmooth),
            )
        )
    }

    private var editingPoints by mutableStateOf<String?>(null)

    /** Item whose nodes are being edited; switching items clears the node selection. */
    var editingPointsID: String?
        get() = editingPoints
        set(v) {
            // Setting the same item again keeps the current node selection.
            if (v != editingPoints) {
                selectedNodes = emptySet()
                selectedSegment = null
                editHover = null
            }
            editingPoints = v
        }

    var selectedNodes by mutableStateOf<Set<NodeRef>>(emptySet())

    var selectedSegment by mutableStateOf<SegmentRef?>(null)

    var editHover: Point2? = null

    var editCache: Pair<JobItem, List<VectorPath>>? = null

    var pointReach = 0.0

    var sheetFilter by mutableStateOf<Int?>(null)
}
