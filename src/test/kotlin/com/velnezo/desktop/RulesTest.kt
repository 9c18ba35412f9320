/*
 * Checks the rules other jobs rely on, each through AppState calls. It covers how edits fold into
 * undo steps, that Pro-gated jobs only raise the paywall, and how layers are found or made for
 * each BurnAs. It also covers how the primary and extra selection behave, when the document counts
 * as unsaved, and that removing sheets and layers keeps the rest intact. Every test starts from
 * the same emptied "rules" preferences node.
 */
package com.velnezo.desktop

import com.velnezo.core.DocumentJson
import com.velnezo.core.LayerMode
import com.velnezo.core.Rect
import com.velnezo.core.StarterProjects
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The rules the jobs rest on: undo steps, the Pro gate, burn layers, selection, unsaved changes, sheets. */
class RulesTest {
    @TempDir
    lateinit var dir: File

    private fun state() = freshState("rules")

    @Test
    fun undoFoldsQuickChangesIntoOneStep() {
        val s = state()
        // Two adds in quick succession fold into one undo step, so a single undo empties the
        // document.
        s.addShape(false)
        s.addShape(true)
        s.undo()
        assertTrue(s.document.items.isEmpty())
        assertFalse(s.canUndo)
        // Right after an undo a change is a step of its own, and it clears the redo stack.
        s.addShape(false)
        assertTrue(s.canUndo)
        assertFalse(s.canRedo)
        s.undo()
        assertTrue(s.document.items.isEmpty())
        // Assigning an equal document records nothing.
        s.document = s.document.copy()
        assertFalse(s.canUndo)
    }

    @Test
    fun proGateShowsItsReasonAndChangesNothing() {
        val s = state()
        s.addImage(picture(), "Pic")
        // The name of the first starter project marked pro, used to build the expected reason.
        val pro = StarterProjects.available.first { it.pro }.name
        // Each entry pairs a fragment of the expected paywall reason with a gated job to run on s.
        val gated: List<Pair<String, AppState.() -> Unit>> = listOf(
            "Copies and fill-the-bed" to { fillBed(5.0) },
            "Puzzles are part of VelneZo Pro." to { makePuzzle(12) },
            "photo cleanup is part of VelneZo Pro." to { setLaserReady(true) },
            "background removal is part of VelneZo Pro." to { setBackgroundRemoved(true) },
            "$pro is part of" to { insertProject(StarterProjects.available.first { it.pro }) },
        )
        for ((reason, job) in gated) {
            val before = s.document
            // Both fields are reset before each job, so a reason left over from the previous one
            // cannot pass the check.
            s.showPaywall = false; s.paywallReason = null
            s.job()
            assertTrue(s.showPaywall, reason)
            assertTrue(s.paywallReason!!.contains(reason), s.paywallReason)
            assertEquals(before, s.document)
        }
        // No photo enhancement or background removal was started either.
        assertNull(s.enhancingPhoto)
        assertNull(s.removingBackground)
        // Turning a photo tool off, or a blank preset name, never asks for Pro.
        s.showPaywall = false
        s.setLaserReady(false)
        s.setBackgroundRemoved(false)
        s.saveMyMaterial("  ", marksLight = false)
        assertFalse(s.showPaywall)
    }

    @Test
    fun layerIdForMakesOutlineAndGuideOnceAndCutSkipsThem() {
        val s = state()
        // Basswood supplies the FILL preset whose power the Outline layer takes.
        s.chooseMaterial("Basswood")
        val outline = s.layerIDFor(AppState.BurnAs.OUTLINE)
        val guide = s.layerIDFor(AppState.BurnAs.GUIDE)
        // A second call returns the same layer id instead of making another layer.
        assertEquals(outline, s.layerIDFor(AppState.BurnAs.OUTLINE))
        assertEquals(guide, s.layerIDFor(AppState.BurnAs.GUIDE))
        val o = s.document.layer(outline)!!
        // The Outline layer takes the Basswood FILL power with one pass, and the Guide layer is
        // made disabled.
        assertEquals(s.preset("Basswood", LayerMode.FILL)!!.powerPercent, o.powerPercent)
        assertEquals(1, o.passes)
        assertFalse(s.document.layer(guide)!!.enabled)
        // With only Outline and Guide left as line layers, a cut gets a line layer of its own.
        s.deleteLayer(s.document.layers.first { it.name == "Cut / score" }.id)
        val cut = s.layerIDFor(AppState.BurnAs.CUT)
        assertTrue(cut != outline && cut != guide)
        assertEquals(LayerMode.LINE, s.document.layer(cut)!!.mode)
        s.addText("T")
        // Setting each BurnAs value on the selected text reads back the same value.
        for (b in AppState.BurnAs.entries) {
            s.setBurnAs(b)
            assertEquals(b, s.burnAs(s.item("T")))
        }
    }

    @Test
    fun selectionRules() {
        val s = state()
        val a = s.square(10.0, 10.0, name = "A"); val b = s.square(60.0, 10.0, name = "B")
        val c = s.square(10.0, 100.0, name = "C")
        // A primary outside the set gives way to the topmost selected item.
        s.setSelection(setOf(a, b), c)
        assertEquals(b, s.selection)
        assertEquals(setOf(a), s.extraSelection)
        s.selection = a
        assertTrue(s.extraSelection.isEmpty())
        // Point editing ends when the primary moves to another item.
        s.startEditingPoints()
        assertEquals(a, s.editingPointsID)
        s.setSelection(setOf(b))
        assertNull(s.editingPointsID)
        // Shift-click toggles a whole group.
        s.setSelection(setOf(a, b)); s.groupSelection()
        s.clickSelect(c, adding = false)
        s.clickSelect(a, adding = true)
        assertEquals(setOf(a, b, c), s.selectedIDs)
        s.clickSelect(b, adding = true)
        assertEquals(setOf(c), s.selectedIDs)
        // Hidden items leave the selection and the marquee skips them.
        s.setHidden(setOf(c), true)
        assertTrue(s.selectedIDs.isEmpty())
        // The marquee spans 0 to 150 by 0 to 200 and touches all three squares, yet hidden c is
        // skipped.
        s.selectTouching(Rect(0.0, 0.0, 150.0, 200.0), adding = false)
        assertEquals(setOf(a, b), s.selectedIDs)
    }

    @Test
    fun unsavedChangesCheck() {
        val src = freshState("rules-src")
        src.square(10.0, 10.0, name = "A")
        val f = File(dir, "a.laserjob").apply { writeText(DocumentJson.encode(src.document)) }
        val s = state()
        assertFalse(s.hasUnsavedChanges)
        s.openAny(f)
        assertFalse(s.hasUnsavedChanges)
        // The pause keeps adding B a separate undo step, so one undo takes back only B and the
        // document matches the opened file again.
        Thread.sleep(650)
        s.square(60.0, 10.0, name = "B")
        assertTrue(s.hasUnsavedChanges)
        s.undo()
        assertFalse(s.hasUnsavedChanges)
        // requestClear only asks: askClear is set and the item stays until clearAll runs.
        s.requestClear()
        assertTrue(s.askClear)
        assertEquals(1, s.document.items.size)
        s.clearAll()
        assertTrue(s.document.items.isEmpty())
        assertNull(s.file)
        assertFalse(s.hasUnsavedChanges)
    }

    @Test
    fun sheetAndLayerRemovalKeepTheRest() {
        val s = state()
        // Square n sits at x = 40n − 30 (10, 50 and 90) and goes on sheet n, added just before, so
        // S1 to S3 end up on sheets 1 to 3.
        val ids = (1..3).map { n -> s.square(40.0 * n - 30, 10.0, name = "S$n").also { s.addSheet(); s.putSelectionOnSheet(n) } }
        s.setSelection(setOf(ids[0], ids[1])); s.groupSelection()
        val g = s.item("S1").groupID!!
        s.renameGroup(g, "Kept")
        // A one-sheet filter follows its sheet when an earlier sheet is removed.
        s.sheetFilter = 3
        // Removing sheet 1 renumbers sheet 3 to 2, and the filter follows it, so jobDocument holds
        // only S3.
        s.removeSheet(1)
        assertEquals(2, s.sheetFilter)
        assertEquals(listOf(ids[2]), s.jobDocument.items.map { it.id })
        // Deleting a layer keeps the group names and sheet count; the last layer is never deleted.
        s.addLayer(LayerMode.LINE)
        s.deleteLayer(s.document.layers.last().id)
        assertEquals(2, s.document.sheetCount)
        assertEquals("Kept", s.document.groupName(g))
        // After every layer but the first is deleted, deleting that last one too leaves it in
        // place, and the items stay.
        s.document.layers.drop(1).forEach { s.deleteLayer(it.id) }
        s.deleteLayer(s.document.layers.single().id)
        assertEquals(1, s.document.layers.size)
        assertNotEquals(0, s.document.items.size)
    }
}
