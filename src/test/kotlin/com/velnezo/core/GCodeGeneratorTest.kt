/*
 * Tests G-code generation for laser jobs. It covers the exact program for an image layer followed
 * by a line layer, frame moves, the first move's coordinates, a beam-off copy of a program,
 * refusal of documents that cannot be burned, and fill hatching around holes. A stub ImageDecoder
 * turns any bytes into a bitmap whose left half is black, so the image output is known without
 * real image data. All tests share one generator built on MachineProfile.genericGRBL and one
 * two-layer document.
 */
package com.velnezo.core

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class GCodeGeneratorTest {
    /**
     * 50% power is written as S500, so 100% maps to S1000 on this profile.
     */
    private val line = Layer(name = "Cut", mode = LayerMode.LINE, powerPercent = 50.0, speed = 1000.0)
    /**
     * A 0.5 mm interval over the 2 × 1 mm picture gives 4 × 2 dots.
     */
    private val photo = Layer(name = "Photo", mode = LayerMode.IMAGE, powerPercent = 80.0, speed = 3000.0,
        dither = DitherMethod.THRESHOLD, lineInterval = 0.5)
    private val square = JobItem(name = "Square", layerID = line.id, content = ItemContent.Shape(Shapes.rectangle(1.0, 1.0)),
        x = 10.0, y = 10.0, width = 10.0, height = 10.0)
    /**
     * These bytes are never really decoded, because halfDark ignores them.
     */
    private val picture = JobItem(name = "Picture", layerID = photo.id,
        content = ItemContent.Image(byteArrayOf(1, 2, 3), ImageAdjustments()), x = 30.0, y = 10.0, width = 2.0, height = 1.0)
    private val doc = Document(layers = listOf(line, photo), items = listOf(square, picture))

    /** Decodes any bytes to a bitmap whose left half is black and right half white. */
    private val halfDark = ImageDecoder { _, w, h, _ ->
        GrayBitmap(w, h).also { b -> for (y in 0 until h) for (x in 0 until w / 2) b[x, y] = 0 }
    }
    private val gen = GCodeGenerator(MachineProfile.genericGRBL, halfDark)

    @Test
    fun jobBurnsImageLayerThenVectorLayer() {
        val job = gen.generate(doc)
        // Comment lines starting with ; are dropped so that only commands are compared.
        val moves = job.lines.filter { !it.startsWith(";") }
        // The rows sit at dot centres y 10.75 and 10.25, and each starts 2.5 mm outside the
        // picture. Ink spans X30..31 at S800, 80% power, and the second row runs back right to
        // left.
        assertEquals(listOf(
            "G21", "G90", "M5 S0",
            // the image: 4 × 2 dots at 0.5 mm, ink in the left two columns, rows scanned both ways
            "M4 S0",
            "G0 X27.5 Y10.75", "G1 X30 S0 F3000", "X31 S800", "X33.5 S0",
            "G0 Y10.25", "G1 X31", "X30 S800", "X27.5 S0",
            "M5 S0",
            // the square, traced closed
            "M4 S0",
            "G0 X10 Y10", "G1 X20 S500 F1000", "Y20", "X10", "Y10",
            "M5 S0",
            "M5 S0", "G0 X0 Y0",
        ), moves)
        // The width of 21 runs from the square's left edge at 10 to the last inked dot at 31.
        assertEquals(Rect(10.0, 10.0, 21.0, 10.0), job.bounds)
        assertTrue(job.estimatedSeconds > 0)
    }

    @Test
    fun frameTracesWhereTheJobBurns() {
        // The picture's blank right half is no part of the frame: bounds 10..31 × 10..20.
        assertEquals(listOf("G21", "G90", "M5 S0", "G0 X10 Y10", "G0 X31", "G0 Y20", "G0 X10", "G0 Y10"), gen.frame(doc))
        // With a low power set, the frame is burned with M3 and G1 moves at F3000 instead of being
        // travelled with G0.
        assertEquals(listOf("G21", "G90", "M5 S0", "G0 X10 Y10", "M3 S30", "G1 X31 S30 F3000", "Y20", "X10", "Y10", "M5 S0"),
            gen.frame(doc, lowPowerPercent = 10.0))
        // A document without items gives no frame at all.
        assertEquals(emptyList(), gen.frame(Document(layers = listOf(line))))
    }

    @Test
    fun firstMoveNamesBothAxesWhenTheDesignTouchesTheOrigin() {
        // The head may be anywhere before the job, so a first corner at 0 is still sent.
        val atOrigin = Document(listOf(line), listOf(square.copy(x = 0.0, y = 0.0)))
        // This finds the first motion line after the G21 and G90 header.
        assertEquals("G0 X0 Y0", gen.frame(atOrigin).first { it.startsWith("G") && it != "G21" && it != "G90" })
        assertEquals("G0 X0 Y0", gen.generate(atOrigin).lines.first { it.startsWith("G0") })
    }

    @Test
    fun laserOffRunKeepsTheMotionWithTheBeamOff() {
        val lines = gen.generate(doc).lines
        // The beam-off copy keeps every line and comment, but no M3 or M4 word and no nonzero S
        // word remain.
        val off = GCodeGenerator.laserOff(lines)
        assertEquals(lines.size, off.size)
        assertTrue(off.none { w -> w.split(" ").any { it == "M3" || it == "M4" || (it.startsWith("S") && it != "S0") } })
        // The square's first cut keeps its move and feed, with its power set to S0.
        assertEquals("G1 X20 S0 F1000", off[lines.indexOf("G1 X20 S500 F1000")])
        assertEquals(lines.filter { it.startsWith(";") }, off.filter { it.startsWith(";") })
    }

    @Test
    fun generateRefusesWhatItCannotBurn() {
        // Returns the JobProblem carried by the GenerationError that generate must throw.
        fun problem(d: Document) = assertFailsWith<GenerationError> { gen.generate(d) }.problem
        assertEquals(JobProblem.Empty, problem(Document(layers = listOf(line))))
        assertEquals(JobProblem.AllHidden, problem(doc.copy(items = doc.items.map { it.copy(hidden = true) })))
        // With both layers disabled, the problem names them in layer order.
        val off = problem(doc.copy(layers = listOf(line.copy(enabled = false), photo.copy(enabled = false))))
        assertEquals(listOf("Cut", "Photo"), (off as JobProblem.LayersOff).names)
        // A 10 mm square at x 395 reaches 405, which the genericGRBL work area does not hold.
        assertTrue(problem(Document(listOf(line), listOf(square.copy(x = 395.0)))) is JobProblem.OutsideWorkArea)
        // An item rotated past the bed edge is outside too, though its frame is not.
        assertTrue(problem(Document(listOf(line), listOf(square.copy(x = 0.0, y = 0.0, width = 2.0, height = 20.0, rotation = 90.0))))
            is JobProblem.OutsideWorkArea)
        // Without a decoder, the picture's bytes 1, 2, 3 cannot become an image.
        val undecodable = GCodeGenerator(MachineProfile.genericGRBL)
        assertTrue(assertFailsWith<GenerationError> { undecodable.generate(doc) }.problem is JobProblem.ImageDecodeFailed)
    }

    @Test
    fun fillHatchesClosedShapesAndLeavesHolesByWinding() {
        val fill = Layer(name = "Engrave", mode = LayerMode.FILL, powerPercent = 100.0, speed = 600.0, lineInterval = 1.0,
            bidirectional = false)
        // A 10 mm square with a 4 mm hole wound the other way: each scan through the hole burns two spans.
        val outer = Polyline(listOf(Point2(0.0, 0.0), Point2(10.0, 0.0), Point2(10.0, 10.0), Point2(0.0, 10.0)), true)
        val hole = Polyline(listOf(Point2(3.0, 3.0), Point2(3.0, 7.0), Point2(7.0, 7.0), Point2(7.0, 3.0)), true)
        val item = JobItem(name = "Ring", layerID = fill.id, content = ItemContent.Shape(listOf(outer, hole)),
            x = 50.0, y = 50.0, width = 10.0, height = 10.0)
        val lines = gen.generate(Document(listOf(fill), listOf(item))).lines
        // Every scan runs left to right with 2.5 mm run-in and run-out; the one at y 53.5 crosses the hole.
        val scan = listOf("G0 X47.5 Y53.5", "G1 X50", "X53 S1000", "G0 X57", "G1 X60", "X62.5 S0")
        assertEquals(scan, lines.subList(lines.indexOf(scan[0]), lines.indexOf(scan[0]) + scan.size))
        // Ten scans at a 1 mm interval cover the 10 mm square, and each starts at X47.5.
        assertEquals(10, lines.count { it.startsWith("G0 X47.5") })
    }
}
