/*
 * Drives the design actions one per test on a fresh AppState: adding text and shapes, boolean
 * combines, break apart, simplify, align and distribute, grouping, selection rules, moves and
 * transforms, Pro-only copies and outlines, fitting to material, boxes, stencils, text on a shape
 * and point editing. Each test checks the document and the selection and, where an action reports,
 * the console, last error or paywall. The widths asserted below show that square makes 30 mm
 * squares.
 */
package com.velnezo.desktop

import com.velnezo.core.ItemContent
import com.velnezo.core.LayerMode
import com.velnezo.core.NodeRef
import com.velnezo.core.Point2
import com.velnezo.core.Rect
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** One test a design job, through AppState and its arrange/shape extensions. */
class DesignJobsTest {
    private fun state() = freshState("design")

    /**
     * Compares within tol, 1e-6 unless a test passes a looser one for boolean or moved paths.
     */
    private fun assertNear(expected: Double, actual: Double, tol: Double = 1e-6) =
        assertTrue(kotlin.math.abs(expected - actual) <= tol, "expected $expected, got $actual")

    @Test
    fun addText() {
        val s = state()
        s.addText("Hi")
        val t = s.document.items.single()
        // New text goes on a FILL layer with a 15 mm height and a positive width, and becomes the
        // selection.
        assertEquals(ItemContent.Text("Hi", "Helvetica-Bold"), t.content)
        assertEquals("Hi", t.name)
        assertEquals(LayerMode.FILL, s.document.layer(t.layerID)!!.mode)
        assertEquals(15.0, t.height)
        assertTrue(t.width > 0)
        assertEquals(t.id, s.selection)
    }

    @Test
    fun addShapesAndCornerRadius() {
        val s = state()
        s.addShape(false)
        s.addShape(true)
        assertEquals(listOf("Rectangle", "Circle"), s.document.items.map { it.name })
        // Both shapes go to the layer named Cut / score.
        assertTrue(s.document.items.all { s.document.layer(it.layerID)!!.name == "Cut / score" })
        s.selection = s.item("Rectangle").id
        // A negative radius is stored as 0.
        s.setCornerRadius(-2.0)
        assertEquals(0.0, s.item("Rectangle").cornerRadius)
        s.setCornerRadius(4.0)
        assertEquals(4.0, s.item("Rectangle").cornerRadius)
    }

    @Test
    fun weldSubtractIntersect() {
        // Each run starts fresh, with A covering x 10..40 and B 25..55.
        fun run(op: AppState.() -> Unit): Rect {
            val s = state()
            s.square(10.0, 10.0, name = "A"); s.square(25.0, 10.0, name = "B")
            s.selectAll()
            s.op()
            val r = s.document.items.single()
            assertTrue(r.isShape)
            assertEquals(setOf(r.id), s.selectedIDs)
            return r.bounds
        }
        // Weld spans 10..55, 45 wide; subtract leaves A's 10..25; intersect keeps the shared
        // 25..40.
        assertNear(45.0, run { weldSelection() }.width, 1e-3)
        val cut = run { subtractSelection() }
        assertNear(10.0, cut.minX, 1e-3); assertNear(15.0, cut.width, 1e-3)
        val overlap = run { intersectSelection() }
        assertNear(25.0, overlap.minX, 1e-3); assertNear(15.0, overlap.width, 1e-3)
    }

    @Test
    fun breakApart() {
        val s = state()
        // These squares don't touch, so the weld holds two separate outlines for break apart to
        // split.
        s.square(10.0, 10.0, name = "A"); s.square(60.0, 10.0, name = "B")
        s.selectAll(); s.weldSelection()
        assertEquals(1, s.document.items.size)
        assertTrue(s.canBreakApart)
        s.breakApartSelection()
        // Split pieces take the welded name plus a running number.
        assertEquals(listOf("A welded 1", "A welded 2"), s.document.items.map { it.name })
        assertEquals(listOf(10.0, 60.0), s.document.items.map { Math.round(it.x).toDouble() })
    }

    @Test
    fun simplify() {
        val s = state()
        s.addShape(true)
        val id = s.selection!!
        // Counts every point of the circle's outline on the bed before simplifying.
        val before = s.bedPaths(s.selectedItem!!).sumOf { it.points.size }
        assertTrue(s.canSimplify)
        s.simplifySelection()
        val after = s.document.items.single()
        // Simplify replaces the outline but keeps the item's id.
        assertEquals(id, after.id)
        assertTrue(s.bedPaths(after).sumOf { it.points.size } < before)
        assertTrue(s.console.last().text.startsWith("Simplified: $before points"))
    }

    @Test
    fun alignAndDistribute() {
        val s = state()
        s.square(10.0, 10.0, name = "A"); s.square(30.0, 60.0, name = "B"); s.square(100.0, 20.0, name = "C")
        s.selectAll()
        assertTrue(s.canDistribute)
        s.distribute(horizontal = true)
        // The end items stay and B moves so the gaps match: 10 + (100 - 10)/2 = 55.
        assertEquals(listOf(10.0, 55.0, 100.0), s.document.items.map { it.x })
        s.align(Align.LEFT)
        assertTrue(s.document.items.all { it.x == 10.0 })
        s.align(Align.TOP)
        // All three are 30 tall, so matching their tops puts every y at B's 60, the highest.
        assertTrue(s.document.items.all { it.y == 60.0 })
        // A lone item aligns to the bed.
        s.selection = s.item("C").id
        s.align(Align.RIGHT)
        // With one item selected, RIGHT aligns it against the bed's edge.
        assertEquals(s.profile.workWidth - 30.0, s.item("C").x)
    }

    @Test
    fun groupRenameUngroup() {
        val s = state()
        val a = s.square(10.0, 10.0, name = "A"); s.square(60.0, 10.0, name = "B")
        s.selectAll()
        assertTrue(s.canGroup)
        s.groupSelection()
        val g = s.item("A").groupID
        assertNotNull(g)
        assertEquals(g, s.item("B").groupID)
        s.selection = null
        // Clicking one grouped item selects the whole group.
        s.clickSelect(a, adding = false)
        assertEquals(2, s.selectedIDs.size)
        assertEquals(g, s.selectedGroup)
        s.renameGroup(g, "Pair")
        assertEquals("Pair", s.groupTitle(g))
        s.ungroupSelection()
        assertTrue(s.document.items.all { it.groupID == null })
        // Ungrouping also drops the group's stored name.
        assertTrue(s.document.groupNames.isEmpty())
    }

    @Test
    fun select() {
        val s = state()
        val a = s.square(10.0, 10.0, name = "A"); val b = s.square(60.0, 10.0, name = "B")
        s.addText("T", 80.0, 150.0)
        s.clickSelect(a, adding = false)
        s.clickSelect(b, adding = true)
        assertEquals(setOf(a, b), s.selectedIDs)
        // With adding, a click toggles an item, and the last item clicked becomes the main
        // selection.
        assertEquals(b, s.selection)
        s.clickSelect(a, adding = true)
        assertEquals(setOf(b), s.selectedIDs)
        // Only A, at x 10..40, touches the 45 mm box; B starts at 60.
        s.selectTouching(Rect(0.0, 0.0, 45.0, 45.0), adding = false)
        assertEquals(setOf(a), s.selectedIDs)
        // Adds items on A's layer, so B but not the text.
        s.selectSameLayer()
        assertEquals(setOf(a, b), s.selectedIDs)
        s.selectAll()
        assertEquals(3, s.selectedIDs.size)
        // Clicking nothing without adding clears the selection.
        s.clickSelect(null, adding = false)
        assertTrue(s.selectedIDs.isEmpty())
    }

    @Test
    fun moveResizeRotate() {
        val s = state()
        s.square(10.0, 10.0, name = "A")
        s.moveSelection(-50.0, 5.0)
        // Moving 50 left from x 10 stops at the bed edge: 0, not -40.
        assertEquals(0.0 to 15.0, s.item("A").let { it.x to it.y })
        s.resizeSelection(width = 60.0, keepProportions = true)
        // With proportions kept, the 30 by 30 square sized to width 60 also becomes 60 tall.
        assertEquals(listOf(0.0, 15.0, 60.0, 60.0), s.item("A").let { listOf(it.x, it.y, it.width, it.height) })
        s.rotateSelection(90.0)
        s.flipSelection(horizontal = true)
        assertEquals(90.0, s.item("A").rotation)
        assertTrue(s.item("A").flipX)
        s.duplicateSelection()
        // A duplicate is named after its source with " copy".
        assertEquals(listOf("A", "A copy"), s.document.items.map { it.name })
    }

    @Test
    fun copiesNeedPro() {
        val s = state()
        s.square(10.0, 10.0, name = "A")
        // A free user gets no copies: zero made, the paywall shown, nothing added.
        assertEquals(0, s.makeGrid(2, 2, 5.0))
        assertTrue(s.showPaywall)
        assertEquals("Copies and fill-the-bed are part of VelneZo Pro.", s.paywallReason)
        assertEquals(1, s.document.items.size)
    }

    @Test
    fun fitToMaterial() {
        val s = state()
        s.square(10.0, 10.0, name = "A")
        // Running the fit twice must give the same result.
        repeat(2) {
            assertFalse(s.fitDesign(100.0, 100.0, 4.0, showMaterial = true))
            // 100 mm of material with a 4 mm margin leaves 100 - 2·4 = 92 for the design.
            assertNear(92.0, s.item("A").width)
            val guide = s.item("Material")
            // The material outline is placed as a guide, not burned.
            assertEquals(AppState.BurnAs.GUIDE, s.burnAs(guide))
            assertEquals(100.0 to 100.0, guide.width to guide.height)
        }
    }

    @Test
    fun boxAround() {
        val s = state()
        val a = s.square(10.0, 10.0, name = "A")
        s.addBoxAround(5.0, 2.0)
        val box = s.item("Box")
        // A 5 mm margin around A's 10..40 gives a box 40 wide starting at 5.
        assertEquals(listOf(5.0, 5.0, 40.0, 40.0), listOf(box.x, box.y, box.width, box.height))
        assertEquals(2.0, box.cornerRadius)
        assertEquals(LayerMode.LINE, s.document.layer(box.layerID)!!.mode)
        assertNull(s.lastError)
        s.selection = a
        s.addBoxAround(20.0, 0.0)
        // A 20 mm margin would start at -10, so it is refused with an error.
        assertTrue(s.lastError!!.contains("past the edge"))
    }

    @Test
    fun stencil() {
        val s = state()
        s.addText("O")
        val id = s.selection!!
        assertTrue(s.canStencil)
        s.stencilSelection()
        val made = s.document.items.single()
        assertEquals(id, made.id)
        assertTrue(made.isShape)
        // The O's middle is held by two bridges 1.5 mm wide, and the stencil keeps the text item's
        // id.
        assertTrue(s.console.last().text.startsWith("Stencil: 1 middle bridged, 2 bridges each, 1.5 mm"))
        s.chooseStencilWidth(3.0)
        // A new width rebuilds the item, and lastStencil stays set.
        assertNotEquals(made, s.document.items.single())
        assertNotNull(s.lastStencil)
    }

    @Test
    fun cutOutlineNeedsPro() {
        val s = state()
        s.square(10.0, 10.0, name = "A")
        // A free user gets the paywall and no outline.
        s.addCutOutline(2.0)
        assertEquals("Cut lines around designs are part of VelneZo Pro.", s.paywallReason)
        assertTrue(s.showPaywall)
        assertEquals(1, s.document.items.size)
    }

    @Test
    fun textOnShape() {
        val s = state()
        s.addText("Hello")
        s.addShape(true)
        val circle = s.selection!!
        s.selectAll()
        assertTrue(s.canPutTextOnShape)
        // The circle, added last, is the main selection; the text is put on it, grouped with it
        // and selected.
        s.putTextOnShape()
        val t = s.item("Hello")
        assertEquals(circle, t.textStyle.onPath!!.shapeID)
        assertNotNull(t.groupID)
        assertEquals(t.groupID, s.item("Circle").groupID)
        assertEquals(t.id, s.selection)
        s.setTextOnShape(side = -1)
        assertEquals(-1, s.item("Hello").textStyle.onPath!!.side)
        // The words follow their shape when it moves.
        val x = s.item("Hello").x
        s.updateItem(s.item("Circle").let { it.copy(x = it.x + 20) })
        // Following is approximate, within 0.5 mm.
        assertNear(x + 20, s.item("Hello").x, 0.5)
        s.takeTextOffShape()
        assertNull(s.item("Hello").textStyle.onPath)
    }

    @Test
    fun pointEditing() {
        val s = state()
        s.addShape(false)
        val id = s.selection!!
        s.startEditingPoints()
        assertEquals(id, s.editingPointsID)
        assertEquals(4, s.editPaths.single().nodes.size)
        // Deleting a corner leaves three nodes and drops the rectangle's corner radius.
        s.perform(PointAction.DELETE, setOf(NodeRef(0, 1)), null)
        assertEquals(3, s.editPaths.single().nodes.size)
        assertNull(s.item("Rectangle").cornerRadius)
        s.selectNode(NodeRef(0, 0), adding = false)
        // Moving node 0 down 5 makes the shape's lowest y 5.
        s.nudgeSelectedNodes(0.0, -5.0)
        assertNear(5.0, s.item("Rectangle").bounds.minY)
        // Pressing a picked node with the add key keeps the picks, so a drag moves both by its travel.
        s.selectNode(NodeRef(0, 1), adding = true)
        val p = s.editPaths[0].nodes[1].p
        val x0 = s.editPaths[0].nodes[0].p.x
        val grab = s.pressPoints(p, adding = true, reach = 1.0)
        // Drags measure from the press point, not from the last drag, so 2 then 4 moves node 0 by
        // 4 in all.
        for (dx in listOf(2.0, 4.0)) s.dragPoints(grab, Point2(p.x + dx, p.y))
        assertNear(x0 + 4, s.editPaths[0].nodes[0].p.x)
        s.stopEditingPoints()
        // Stopping clears which item is being edited.
        assertNull(s.editingPointsID)
    }
}
