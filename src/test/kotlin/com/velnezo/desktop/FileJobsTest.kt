/*
 * Drives AppState through whole file-level jobs the way the window would: undo and redo, opening
 * and merging saved documents, SVG and G-code export, sheets, layered pictures, materials,
 * personal presets and layers. Each test gets a new AppState from freshState, whose preferences
 * node is wiped first, so the tests share nothing but the temporary directory JUnit injects into
 * dir. Documents are written there with DocumentJson.encode and read back through openAny. Each
 * check reads the AppState's document, selection and paywall fields right after the call under
 * test.
 */
package com.velnezo.desktop

import com.velnezo.core.DocumentJson
import com.velnezo.core.LayerMode
import com.velnezo.core.Sheets
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Files, sheets, materials, presets and layers, through AppState as the program calls them. */
class FileJobsTest {
    /**
     * JUnit fills this with a new temporary directory for each test, and every file the tests
     * write lands here.
     */
    @TempDir
    lateinit var dir: File

    /**
     * All tests here use the "files" preferences node, which freshState removes before building
     * each AppState, so no test sees settings saved by another.
     */
    private fun state() = freshState("files")

    @Test
    fun undoRedo() {
        val s = state()
        s.addShape(false)
        // The 650 ms pause keeps the two adds as separate undo steps. Without it they fold into
        // one, as RulesTest.undoFoldsQuickChangesIntoOneStep shows, and the first undo would empty
        // the document.
        Thread.sleep(650)
        s.addShape(true)
        assertEquals(2, s.document.items.size)
        s.undo()
        assertEquals(listOf("Rectangle"), s.document.items.map { it.name })
        assertTrue(s.canRedo)
        s.undo()
        assertTrue(s.document.items.isEmpty())
        assertFalse(s.canUndo)
        // Two redos replay both steps in their first order, after which nothing is left to redo.
        s.redo(); s.redo()
        assertEquals(listOf("Rectangle", "Circle"), s.document.items.map { it.name })
        assertFalse(s.canRedo)
    }

    @Test
    fun openAndAddDesign() {
        // A separate AppState on its own node builds the saved document, so the state under test
        // starts empty.
        val src = freshState("files-src")
        src.square(10.0, 10.0, name = "A"); src.square(60.0, 10.0, name = "B")
        src.selectAll(); src.groupSelection()
        src.renameGroup(src.item("A").groupID!!, "Pair")
        // The file holds the grouped pair named Pair. Opening it into an empty design replaces the
        // document outright, and a freshly opened file counts as saved.
        val f = File(dir, "pair.laserjob").apply { writeText(DocumentJson.encode(src.document)) }

        val s = state()
        s.openAny(f)
        assertEquals(src.document.items.map { it.id }, s.document.items.map { it.id })
        assertEquals(f, s.file)
        assertFalse(s.hasUnsavedChanges)
        // A second .laserjob on a non-empty design waits for "open instead / add".
        s.openAny(f)
        // The second open only records the file; the document keeps its two items until addDesign
        // runs.
        assertEquals(f, s.pendingDesignFile)
        assertEquals(2, s.document.items.size)
        s.addDesign(f)
        val items = s.document.items
        // The added copies get new ids, so two copies of the same two items give four distinct
        // ids.
        assertEquals(4, items.map { it.id }.toSet().size)
        assertEquals(3, s.document.layers.size)
        // The added pair is items 2 and 3. It gets a group id of its own, different from the first
        // pair's, yet keeps the group name Pair, and only the added items end up selected.
        val g = items[2].groupID!!
        assertNotEquals(items[0].groupID, g)
        assertEquals(g, items[3].groupID)
        assertEquals("Pair", s.document.groupName(g))
        assertEquals(items.drop(2).map { it.id }.toSet(), s.selectedIDs)
    }

    @Test
    fun exportSvg() {
        val s = state()
        // Only square A is selected; B and the picture are placed but not selected.
        val a = s.square(10.0, 10.0, name = "A"); s.square(60.0, 10.0, name = "B")
        s.addImage(picture(format = "bmp"), "Pic")
        s.selection = a
        val one = File(dir, "one.svg"); val all = File(dir, "all.svg")
        s.exportSVG(one, selectedOnly = true)
        s.exportSVG(all, selectedOnly = false)
        // Counting "<path " gives one for the selected square alone and two for both squares. The
        // picture is written as an image element, not a path, and is left out when only the
        // selection is exported.
        assertEquals(1, Regex("<path ").findAll(one.readText()).count())
        assertFalse(one.readText().contains("<image"))
        assertEquals(2, Regex("<path ").findAll(all.readText()).count())
        // A BMP is embedded after conversion to PNG.
        assertTrue(all.readText().contains("data:image/png;base64,"))
        assertNull(s.lastError)
    }

    @Test
    fun saveAndExportGCodeNeedPro() {
        val s = state()
        s.square(10.0, 10.0, name = "A")
        val job = File(dir, "a.laserjob"); val gcode = File(dir, "a.gcode")
        // Without Pro, save returns false, writes no file and leaves file unset, with SAVE_IS_PRO
        // as the reason shown.
        assertFalse(s.save(job))
        assertFalse(job.exists())
        assertNull(s.file)
        assertEquals(AppState.SAVE_IS_PRO, s.paywallReason)
        assertTrue(s.showPaywall)
        // The flag is reset so the next checks prove that exportGCode raised the paywall itself.
        s.showPaywall = false
        s.exportGCode(gcode)
        assertFalse(gcode.exists())
        assertTrue(s.showPaywall)
        assertTrue(s.paywallReason!!.startsWith("Exporting G-code"))
    }

    @Test
    fun sheets() {
        val s = state()
        val a = s.square(10.0, 10.0, name = "A"); val b = s.square(60.0, 10.0, name = "B")
        // Starting with no sheets, two adds give sheetCount 2 and turn the sheet view on.
        s.addSheet(); s.addSheet()
        assertEquals(2, s.document.sheetCount)
        assertTrue(s.showSheets)
        s.selection = a; s.putSelectionOnSheet(1)
        s.selection = b; s.putSelectionOnSheet(2)
        // With A on sheet 1 and B on sheet 2, checkSheets reports exactly one issue:
        // NOTHING_UNDER, naming B alone.
        s.checkSheets()
        val issue = s.sheetIssues.single()
        assertEquals(Sheets.Kind.NOTHING_UNDER, issue.kind)
        assertEquals(listOf(b), issue.itemIDs)
        // With the filter at 1, jobDocument holds only the items on sheet 1.
        s.sheetFilter = 1
        assertEquals(listOf(a), s.jobDocument.items.map { it.id })
        // One outline is made per sheet, named "Sheet N outline" and placed on sheet N.
        s.makeSheetOutlines()
        assertEquals(1, s.item("Sheet 1 outline").sheet)
        assertEquals(2, s.item("Sheet 2 outline").sheet)
        // Removing sheet 1 leaves A on no sheet, renumbers B's sheet from 2 to 1, and clears the
        // filter that pointed at the removed sheet.
        s.removeSheet(1)
        assertEquals(1, s.document.sheetCount)
        assertNull(s.item("A").sheet)
        assertEquals(1, s.item("B").sheet)
        assertNull(s.sheetFilter)
        // The renumbered outline takes its new sheet's name, so a rebuild replaces it.
        s.makeSheetOutlines()
        assertEquals(listOf("B", "Sheet 1 outline"), s.document.items.filter { it.sheet == 1 }.map { it.name })
        // "Move sheet up" (-1) takes a sheet up the list, toward the front: sheet 1 becomes sheet 2.
        s.addSheet(); s.moveSheet(1, -1)
        assertEquals(listOf("B", "Sheet 2 outline"), s.document.items.filter { it.sheet == 2 }.map { it.name })
        s.sheetFilter = 2
        // clearAll also drops the sheet filter.
        s.clearAll()
        assertNull(s.sheetFilter)
    }

    @Test
    fun layeredPicture() {
        val s = state()
        s.addImage(picture(), "Photo")
        s.addShape(true)
        // The 20 mm circle at 20,20 lies inside the picture, which is placed at 10,10 and is 60 by
        // 45 mm, so the two overlap.
        s.updateItem(s.item("Circle").copy(x = 20.0, y = 20.0, width = 20.0, height = 20.0))
        s.selectAll()
        assertTrue(s.canMakeLayeredPicture)
        // The selected picture and circle become two sheets, each with a clipped copy of the
        // picture and an outline, and all four new items end up selected.
        s.makeLayeredPicture()
        assertNull(s.lastError)
        assertEquals(2, s.document.sheetCount)
        assertEquals(
            setOf("Sheet 1 picture", "Sheet 1 outline", "Sheet 2 picture", "Sheet 2 outline"),
            s.document.items.map { it.name }.toSet(),
        )
        assertTrue(s.document.items.filter { it.name.endsWith("picture") }.all { it.clip != null })
        assertEquals(4, s.selectedIDs.size)
    }

    @Test
    fun chooseMaterial() {
        val s = state()
        s.addImage(picture(), "Pic")
        // Choosing a material copies that material's FILL preset power and speed onto the engrave
        // (FILL) layer.
        s.chooseMaterial("Basswood")
        val engrave = s.document.layers.first { it.mode == LayerMode.FILL }
        val preset = s.preset("Basswood", LayerMode.FILL)!!
        assertEquals(preset.powerPercent to preset.speed, engrave.powerPercent to engrave.speed)
        assertFalse(s.materialMarksLight)
        // Slate marks light, so choosing it also inverts the picture already placed.
        s.chooseMaterial("Slate")
        assertTrue(s.materialMarksLight)
        assertTrue(s.photoInvert("Pic"))
        // The choice is remembered for the next start.
        assertEquals("Slate", AppState().material)
    }

    @Test
    fun myPresets() {
        val s = state()
        s.saveMyMaterial("Oak", marksLight = false)
        // Without Pro, saving a preset only sets the paywall reason; myMaterials stays empty.
        assertEquals("Saving your own material presets is part of VelneZo Pro.", s.paywallReason)
        assertTrue(s.myMaterials.isEmpty())
        // A preset saved earlier (while Pro) is loaded, used and can be deleted.
        s.prefs.put("myMaterials", """[{"name":"Oak","watts":7.0,"marksLight":false,"presets":
            [{"material":"Oak","mode":"fill","powerPercent":33.0,"speed":1234.0,"passes":2}]}]""")
        val t = AppState()
        assertTrue(t.isMyMaterial("Oak"))
        assertTrue("Oak" in t.materialNames)
        t.chooseMaterial("Oak")
        val engrave = t.document.layers.first { it.mode == LayerMode.FILL }
        // The FILL preset's power 33, speed 1234 and two passes land on the engrave layer; passes
        // is an Int, so it is widened to compare in one list.
        assertEquals(listOf(33.0, 1234.0, 2.0), listOf(engrave.powerPercent, engrave.speed, engrave.passes.toDouble()))
        // Deleting the chosen material clears the current choice and removes it from the list
        // saved in prefs.
        t.deleteMyMaterial("Oak")
        assertNull(t.material)
        assertTrue(loadSavedMaterials(t.prefs).isEmpty())
    }

    @Test
    fun layersAddEditDelete() {
        val s = state()
        // A second FILL layer is named "Engrave 2" and starts from the machine profile's starting
        // power and speed for that mode.
        s.addLayer(LayerMode.FILL)
        val added = s.document.layers.last()
        assertEquals("Engrave 2", added.name)
        assertEquals(s.profile.startingSettings(LayerMode.FILL), added.powerPercent to added.speed)
        s.addText("T")
        // Moving T onto the new layer lets the delete below show where a deleted layer's items go:
        // back to the layer named Engrave.
        s.updateItem(s.item("T").copy(layerID = added.id))
        s.updateLayer(added.copy(powerPercent = 25.0, enabled = false))
        assertEquals(25.0, s.document.layer(added.id)!!.powerPercent)
        assertFalse(s.document.layer(added.id)!!.enabled)
        s.deleteLayer(added.id)
        assertNull(s.document.layer(added.id))
        assertEquals("Engrave", s.document.layer(s.item("T").layerID)!!.name)
    }
}
