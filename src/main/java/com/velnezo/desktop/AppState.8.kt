package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.Document
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.LayerMode
import com.velnezo.core.Polyline
import com.velnezo.core.Shapes
import com.velnezo.core.Sheets
import com.velnezo.core.TextPath
import com.velnezo.core.newId
import com.velnezo.desktop.platform.AwtTextShaper
import java.util.prefs.Preferences
import kotlin.math.hypot
import kotlin.math.sqrt

class AppState {
    private val prefs: Preferences =
        Preferences.userNodeForPackage(AppState::class.java)

    /** Selected sheet filter, or null for none. */
    var sheetFilter by mutableStateOf<Int?>(null)

    /** Current sheet issues. */
    var sheetIssues by mutableStateOf<List<Sheets.Issue>>(emptyList())

    /** Whether design mode is on; [designMode] also saves it to the preferences. */
    private var designOn by mutableStateOf(false)
    var designMode: Boolean
        get() = designOn
        set(v) { designOn = v; prefs.putBoolean("designMode", v) }

    /** Total point count of a shape's paths (0 for anything that isn't a shape). */
    fun shapePointCount(item: JobItem): Int = (item.content as? ItemContent.Shape)?.paths?.sumOf { it.points.size } ?: 0

    /** True for a path-based shape that isn't text on a path and has at most 20,000 points. */
    fun canEditPoints(item: JobItem): Boolean =
        item.content is ItemContent.Shape && item.textStyle.onPath == null && shapePointCount(item) <= 20_000

    fun stopEditingPoints() { setEditingPointsID(null) }

    // ── Pen tool ─

    fun cancelPen() { penPoints = null }

    // MARK: - Text on a shape path

    private val textAndShapeSelected: Pair<JobItem, JobItem>?
        get() {
            val sel = selectedItems
            if (sel.size != 2) return null
            val txt = sel.firstOrNull { it.content is ItemContent.Text } ?: return null
            // Exactly two items must be selected, and an image is never used as the path.
            val shape = sel.firstOrNull { it.id != txt.id && it.content !is ItemContent.Image } ?: return null
            return txt to shape
        }

    val canPutTextOnShape: Boolean get() = textAndShapeSelected != null

    /** Places the selected text along the longest line of the selected shape and groups the two.
     *  An open-path or pen shape is also moved to the Guide layer. */
    fun putTextOnShape() {
        val (t, shape) = textAndShapeSelected ?: return
        val c = t.content as ItemContent.Text
        val poly = longestLine(generator().paths(shape)) ?: return
        // Keep the text's existing path font size when it has one.
        val size: Double = pathFontSize(t) ?: run {
            // Empty text is shaped as a single space so the measured bounds are not empty.
            val natural = Shapes.bounds(Shapes.styledText(AwtTextShaper, if (c.text.isEmpty()) " " else c.text, c.fontName, 100.0, t.textStyle))
            if (natural.isNull || natural.height <= 0) return
            // Text is shaped at size 100 and scaled so its height matches the current box. For
            // example, a 20-unit-high box with a natural height of 50 gives 40.
            100.0 * t.height / natural.height
        }
        val style = t.textStyle.copy(
            arc = 0.0,
            onPath = TextPath(
                path = poly, fontSize = size, shapeID = shape.id,
                reversed = if (poly.closed) null else Shapes.readsReversed(poly)
            )
        )
        val placed = Shapes.bounds(Shapes.textAlongPath(AwtTextShaper, c.text, c.fontName, style))
        if (placed.isNull) return
        // Reusing the shape's group keeps the text with anything the shape is already grouped
        // with.
        val group = shape.groupID ?: newId()
        val items = document.items.map {
            when (it.id) {
                // The placed bounds are already in page space, so rotation and flips are reset to
                // avoid applying them twice.
                t.id -> t.copy(x = placed.minX, y = placed.minY, width = placed.width, height = placed.height, rotation = 0.0, flipX = false, flipY = false, textStyle = style, groupID = group)
                shape.id -> it.copy(groupID = group)
                else -> it
            }
        }
        document = document.copy(items = items)
        // A pen shape or a shape with an open node path is moved to the Guide layer.
        if (shape.pen == null && shape.nodes?.any { !it.closed } != true) setSelection(t.id) else {
            // The shape is looked up again in the updated document so its new groupID is kept when
            // the layer changes.
            if (burnAs(shape) != BurnAs.GUIDE) layerIDFor(BurnAs.GUIDE).let { id -> document.items.firstOrNull { it.id == shape.id }?.let { s -> updateItem(s.copy(layerID = id)) } }
            setSelection(t.id)
        }
    }

    /** Longest polyline of a (possibly multi-subpath / node) shape. */
    private fun longestLine(paths: List<Polyline>): Polyline? {
        // Summed length of the polyline's segments
        fun length(p: Polyline): Double = p.points.zipWithNext { a, b -> hypot(b.x - a.x, b.y - a.y) }.sum()
        // Returns null when there are no paths. On equal lengths the first path wins.
        return paths.maxByOrNull { length(it) }
    }

    /** Re-seats every text-on-path item along the current geometry of the shape it rides.
     *  Returns null if nothing changed. */
    private fun textFollowingShapes(doc: Document): Document? {
        var changed = false
        val gen = generator()
        val items = doc.items.map { t ->
            val toSet = t.textStyle.onPath ?: return@map t
            val c = t.content as? ItemContent.Text ?: return@map t
            val shape = toSet.shapeID?.let { id -> doc.items.firstOrNull { it.id == id } } ?: return@map t
            val poly = longestLine(gen.paths(shape)) ?: return@map t
            // A stored direction is kept, so the text does not flip when the shape is edited.
            // Closed paths get no direction.
            val rev = toSet.reversed ?: if (poly.closed) null else Shapes.readsReversed(toSet.path)
            val style = t.textStyle.copy(
                onPath = toSet.copy(
                    path = poly,
                    fontSize = pathFontSize(t) ?: toSet.fontSize,   // hold the rendered size stable
                    reversed = rev
                ))
            val placed = Shapes.bounds(Shapes.textAlongPath(AwtTextShaper, c.text, c.fontName, style))
            if (placed.isNull) return@map t
            val n = t.copy(
                x = placed.minX,
                y = placed.minY,
                width = placed.width,
                height = placed.height,
                rotation = 0.0,
                flipX = false,
                flipY = false,
                textStyle = style
            )
            // Items are compared as whole values, so a shape edit that leaves the text in place
            // does not count as a change.
            if (n != t) changed = true; n
        }
        return if (changed) doc.copy(items = items) else null
    }

    /** Font size of a text-on-path item scaled to its current box, or null when it isn't text on a path. */
    fun pathFontSize(item: JobItem): Double? {
        val c = item.content as? ItemContent.Text ?: return null
        val toSet = item.textStyle.onPath ?: return null
        val natural = Shapes.bounds(Shapes.textAlongPath(AwtTextShaper, c.text, c.fontName, item.textStyle))
        // Any zero or empty dimension would divide by zero or give a zero size, so the stored font
        // size is kept instead.
        if (natural.isNull || natural.width <= 0 || natural.height <= 0 || item.width <= 0 || item.height <= 0) return toSet.fontSize
        // Geometric mean of the two box scale factors. A box stretched to twice the natural width
        // at the same height gives sqrt(2 × 1) ≈ 1.414, so a 10 pt path font becomes about 14.1.
        return toSet.fontSize * sqrt((item.width / natural.width) * (item.height / natural.height))
    }

    /** Drop the text back down to a plain, straight text body at its current size. */
    fun takeTextOffShape() {
        val item = selectedItem ?: return
        val c = item.content as? ItemContent.Text ?: return
        // Uses the size the text currently renders at, so the straight text keeps its visual size.
        val size = pathFontSize(item) ?: return
        val style = item.textStyle.copy(onPath = null)
        val natural = Shapes.bounds(Shapes.styledText(AwtTextShaper, if (c.text.isEmpty()) " " else c.text, c.fontName, size, style))
        updateItem(
            if (natural.isNull) item.copy(textStyle = style)
            else item.copy(textStyle = style, width = natural.width, height = natural.height)
        )
    }

    /** Change how an existing text-on-path item sits on its shape (align and side).
     *  Reads the current onPath and patches the given fields. */
    fun setTextOnShape(align: Double? = null, side: Int? = null) {
        val item = selectedItem ?: return
        val c = item.content as? ItemContent.Text ?: return
        val toSet = item.textStyle.onPath ?: return
        setSelectedText(c.text, c.fontName, item.textStyle.copy(onPath = toSet.copy(
            align = align ?: toSet.align, side = side ?: toSet.side)))
    }

    // MARK: - Burn layer (per-item)

    /** Current burn layer for an item, derived from its layer. */
    fun burnAs(item: JobItem): BurnAs? {
        val cl = document.layer(item.layerID) ?: return null
        return when (cl.mode) {
            LayerMode.FILL -> BurnAs.FILL
            // Image layers have no burn type.
            LayerMode.IMAGE -> null
            // Line layers are classed by exact name. Any other name counts as CUT.
            LayerMode.LINE -> when (cl.name) {
                "Guide" -> BurnAs.GUIDE
                "Outline" -> BurnAs.OUTLINE
                else -> BurnAs.CUT
            }
        }
    }

    /** Move the selected item to the layer matching the chosen burn type. */
    fun setBurnAs(choice: BurnAs) {
        val layerID = layerIDFor(choice)
        editSelected { it.copy(layerID = layerID) }
    }

    enum class BurnAs(val label: String) {
            FILL("Fill"), OUTLINE("Outline"), CUT("Cut"), GUIDE("Guide")
        }
}
