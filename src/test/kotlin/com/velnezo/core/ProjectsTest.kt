/*
 * Checks the ready-made projects against the 10 W t1 profile: every starter document fits the bed
 * with its layers present, the castle's pieces pack onto sheets once each without overlap, the
 * material test grid gives each patch its own power and speed, and the test card lays out its
 * parts inside its reported size. A small AWT codec encodes and measures gray PNGs for the test
 * card.
 */
package com.velnezo.core

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ProjectsTest {
    /**
     * withLaser(10.0) fixes the module, so preset lookups give the 10 W values asserted below.
     */
    private val t1 = MachineProfile.artilumeT1.withLaser(10.0)

    /**
     * Grows outer by 1e-6 on each side, a negative inset, so boxes touching its edge still pass
     * despite rounding.
     */
    private fun within(outer: Rect, inner: Rect) = assertTrue(outer.insetBy(-1e-6, -1e-6).contains(inner), "$inner not in $outer")

    /**
     * Strict comparisons: boxes that only share an edge do not overlap.
     */
    private fun overlaps(a: Rect, b: Rect) = a.minX < b.maxX && b.minX < a.maxX && a.minY < b.maxY && b.minY < a.maxY

    @Test
    fun starterProjectsFitTheBedWithTheirMaterialSettings() {
        for (p in StarterProjects.all) {
            // Projects needing a picture get a two-byte array as picture data; the others get
            // null.
            val doc = p.document(t1, if (p.needsPicture) byteArrayOf(1, 2) else null)
            assertTrue(doc.items.isNotEmpty() && doc.items.all { doc.layer(it.layerID) != null }, p.id)
            // burnBounds covers everything that burns; it must be non-null and no larger than the
            // bed.
            val box = doc.burnBounds!!
            assertTrue(box.width <= t1.workWidth && box.height <= t1.workHeight, "${p.id} is $box")
        }
        // The dragonfly's cut is the 10 W balsa line preset at the project's two passes; the dice cut is basswood's.
        val cut = StarterProjects.dragonfly.document(t1).layers.single()
        assertEquals(listOf(100.0, 1500.0, 2), listOf(cut.powerPercent, cut.speed, cut.passes))
        val dice = StarterProjects.dice.document(t1)
        assertEquals(listOf(LayerMode.FILL, LayerMode.LINE), dice.layers.map { it.mode })
        assertEquals(720.0, dice.layers[1].speed)
        // The dice's first item lies inside the second item's bounds.
        within(dice.items[1].bounds, dice.items[0].bounds)
        // The dragonfly's job should produce well over 100 G-code lines.
        assertTrue(GCodeGenerator(t1).generate(StarterProjects.dragonfly.document(t1)).lines.size > 100)
    }

    @Test
    fun castleSheetsHoldEveryPieceOnceWithoutOverlap() {
        for (size in listOf(Castle.Size.mini, Castle.Size.big)) {
            val sheets = Castle.sheets(size)
            // Each sheet entry is (piece, x, y); flattening all sheets must list every piece name
            // exactly once, in piece order.
            assertEquals(Castle.pieces(size).map { it.name }, sheets.flatten().map { it.first.name })
            for (sheet in sheets) {
                val boxes = sheet.map { (p, x, y) -> Rect(x, y, p.width, p.height) }
                // Each piece's box must lie inside the SHEET_MM square.
                boxes.forEach { within(Rect(0.0, 0.0, Castle.SHEET_MM, Castle.SHEET_MM), it) }
                // j below i checks every pair once.
                for (i in boxes.indices) for (j in 0 until i) assertTrue(!overlaps(boxes[i], boxes[j]), "${boxes[i]} on ${boxes[j]}")
            }
        }
        val mini = StarterProjects.miniCastle
        assertEquals(Castle.sheets(Castle.Size.mini).size, mini.size)
        assertEquals("Mini castle, sheet 1 of ${mini.size}", mini[0].name)
        // A summary is comma-separated entries, each led by a count or, with no number, counting
        // as one piece, so "4 walls, Gate" counts 4 + 1 = 5; over all sheets the total must equal
        // the piece count.
        val counted = mini.sumOf { p -> p.summary.split(", ").sumOf { it.substringBefore(' ').toIntOrNull() ?: 1 } }
        assertEquals(Castle.pieces(Castle.Size.mini).size, counted)
        // Every mini sheet is pro, and no big-castle sheet is offered at all.
        assertTrue(mini.all { it.pro } && StarterProjects.available.none { it.id.startsWith("castle-big-") })
    }

    @Test
    fun materialTestGivesEachPatchItsOwnPowerAndSpeed() {
        val test = MaterialTest()
        val doc = test.document(10.0, 20.0)
        // Fifteen patch layers plus one for labels.
        assertEquals(16, doc.layers.size)
        val labels = doc.layers.last()
        assertEquals(listOf("Labels", 40.0, 1000.0), listOf(labels.name, labels.powerPercent, labels.speed))
        val patches = doc.items.filter { it.content is ItemContent.Shape }
        assertEquals(15, patches.size)
        for (item in patches) {
            val layer = doc.layer(item.layerID)!!
            // Patches sit on an 11 mm pitch from x 24 and y 20, with rows counted down from the
            // top: x 35, y 42 is column 1, row 2 - 2 = 0.
            val c = ((item.x - 24) / 11).toInt(); val r = 2 - ((item.y - 20) / 11).toInt()
            assertEquals(test.powers[c] to test.speeds[r], layer.powerPercent to layer.speed, item.name)
        }
        val (w, h) = test.size
        // The document was placed at (10,20), so everything stays within size from there.
        doc.items.forEach { within(Rect(10.0, 20.0, w, h), it.bounds) }
        val lines = GCodeGenerator(MachineProfile.genericGRBL).generate(doc).lines
        // On the generic profile each power shows up as an S word at ten times its percent, 40% as
        // S400.
        assertTrue(test.powers.all { p -> lines.any { " S${(p * 10).toInt()}" in it } })

        val image = MaterialTest(mode = LayerMode.IMAGE, ramp = byteArrayOf(1)).document(0.0, 0.0)
        // In IMAGE mode every patch is an image 25 mm wide.
        assertEquals(15, image.items.count { it.content is ItemContent.Image && it.width == 25.0 })
        val ramp = MaterialTest.rampBitmap()
        // The ramp falls from white 255 to black 0 along the first index, passing 127 at 100.
        assertEquals(listOf(255, 127, 0), listOf(ramp[0, 0], ramp[100, 5], ramp[199, 15]))
    }

    private val codec = object : ImageCodec {
        // Writes the bitmap's bytes straight into an 8-bit gray raster and encodes it as PNG.
        override fun encodeGrayPNG(bitmap: GrayBitmap): ByteArray {
            val img = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_BYTE_GRAY)
            img.raster.setDataElements(0, 0, bitmap.width, bitmap.height, bitmap.pixels)
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }

        // Null when ImageIO can't decode the bytes.
        override fun size(data: ByteArray) = ImageIO.read(ByteArrayInputStream(data))?.let { it.width to it.height }
    }

    @Test
    fun testCardLaysOutSwatchesWedgeAndMascot() {
        val mascot = Shapes.ellipse(20.0, 10.0)
        val doc = TestCard.document(mascot, 80.0, 3000.0, 50.0, 2000.0, 10.0, 10.0, codec)
        // Layers run mascot, shading, five power swatches, then labels.
        assertEquals(listOf("Mascot", "Shading", "45%", "62%", "80%", "97%", "100%", "Labels"), doc.layers.map { it.name })
        val (w, h) = TestCard.size(mascot, codec)
        // A 20 by 10 ellipse as mascot gives a card 70 by 36.
        assertEquals(70.0 to 36.0, w to h)
        doc.items.forEach { within(Rect(10.0, 10.0, w, h), it.bounds) }
        val wedge = doc.items.single { it.name == "Gray steps" }
        assertEquals(Rect(56.0, 26.0, 10.0, 20.0), wedge.frame)
        // The wedge's image is 20 by 200 pixels for its 10 by 20 mm frame.
        assertEquals(20 to 200, codec.size((wedge.content as ItemContent.Image).data))
        // Reads one pixel every 20 along the second index, one per step.
        val shades = TestCard.grayWedge(10).let { b -> (0 until 10).map { b[0, it * 20] } }
        // Ten steps from 232 down to 24, each darker than the last.
        assertEquals(232, shades.first()); assertEquals(24, shades.last())
        assertTrue(shades.zipWithNext().all { (a, b) -> a > b })

        // A picture sets the mascot's height from its own size and burns as an image.
        val picture = codec.encodeGrayPNG(GrayBitmap(50, 25))
        val withPicture = TestCard.document(mascot, 80.0, 3000.0, 50.0, 2000.0, 0.0, 0.0, codec, picture, invertPicture = true)
        val art = withPicture.items.first()
        // A 50 by 25 picture gives the mascot a height of 20.
        assertEquals(20.0, art.height)
        assertEquals(LayerMode.IMAGE, withPicture.layer(art.layerID)!!.mode)
        // invertPicture is carried into the image's adjustments.
        assertTrue((art.content as ItemContent.Image).adjustments.invert)
    }
}
