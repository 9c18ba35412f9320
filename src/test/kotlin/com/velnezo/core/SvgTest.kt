/*
 * Checks SVG import and export. Import groups shapes by colour into filled engrave parts and
 * stroked line parts, counts text it can't use, flips y upward and moves the design to the origin.
 * Export writes one group per layer in its colour, and its output imports back with the same
 * colours and size.
 */
package com.velnezo.core

import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class SvgTest {
    /**
     * The default 0.01 mm tolerance covers the rounding of curved outlines.
     */
    private fun near(expected: Rect, actual: Rect, tol: Double = 0.01) = assertTrue(
        abs(expected.x - actual.x) < tol && abs(expected.y - actual.y) < tol &&
            abs(expected.width - actual.width) < tol && abs(expected.height - actual.height) < tol,
        "expected $expected, was $actual")

    @Test
    fun importSplitsByColourIntoEngraveAndLineParts() {
        val svg = """
            <svg xmlns="http://www.w3.org/2000/svg" width="100mm" height="50mm" viewBox="0 0 100 50">
              <rect x="10" y="10" width="20" height="10" fill="#ff0000"/>
              <g stroke="blue" fill="none"><circle cx="70" cy="25" r="10"/></g>
              <text x="0" y="0">Hi</text>
            </svg>""".trimIndent()
        val r = SVGImporter.importSVG(svg.toByteArray())
        // The red-filled rect becomes an engrave part and the blue-stroked, unfilled circle a line
        // part; the named colour comes back as lowercase hex.
        assertEquals(listOf(true to "#ff0000", false to "#0000ff"), r.parts.map { it.engrave to it.color })
        assertEquals(1, r.skippedText)
        // Size is the union of both shapes: x 10 to 80 and y 10 to 35, so 70 by 25.
        near(Rect(0.0, 0.0, 70.0, 25.0), Rect(0.0, 0.0, r.widthMM, r.heightMM))
        // Y flips upward and the design starts at the origin: the rect (SVG y 10..20) ends up above the circle.
        near(Rect(0.0, 15.0, 20.0, 10.0), Shapes.bounds(r.parts[0].paths))
        // The circle's x 60..80 shifts to 50..70, and its y 15..35 flips within 25 to 0..20.
        near(Rect(50.0, 0.0, 20.0, 20.0), Shapes.bounds(r.parts[1].paths))
        assertTrue(r.parts.all { p -> p.paths.all { it.closed } })
        assertEquals(2, r.paths.size)

        // Markup without an svg root fails with NotSVG; text alone fails with NoGeometry, still
        // reporting what it skipped.
        assertFailsWith<SVGImporter.ImportError.NotSVG> { SVGImporter.importSVG("<html/>".toByteArray()) }
        val onlyText = "<svg xmlns=\"http://www.w3.org/2000/svg\"><text>a</text></svg>"
        assertEquals(1, assertFailsWith<SVGImporter.ImportError.NoGeometry> { SVGImporter.importSVG(onlyText.toByteArray()) }.skippedText)
    }

    @Test
    fun exportDrawsEachLayerInItsColourAndReimports() {
        val fill = Layer(name = "Engrave", mode = LayerMode.FILL, powerPercent = 60.0, speed = 3000.0)
        val cut = Layer(name = "Cut & score", mode = LayerMode.LINE, powerPercent = 80.0, speed = 1500.0)
        val off = Layer(name = "Unused", mode = LayerMode.LINE, powerPercent = 80.0, speed = 1500.0)
        val box = ItemContent.Shape(Shapes.rectangle(1.0, 1.0))
        val doc = Document(layers = listOf(fill, cut, off), items = listOf(
            JobItem(name = "A", layerID = fill.id, content = box, x = 10.0, y = 20.0, width = 30.0, height = 10.0),
            JobItem(name = "B", layerID = cut.id, content = box, x = 50.0, y = 20.0, width = 10.0, height = 10.0, rotation = 45.0),
            JobItem(name = "C", layerID = cut.id, content = box, x = 0.0, y = 0.0, width = 5.0, height = 5.0, hidden = true),
        ))
        val svg = SvgExporter.export(doc, 200.0, 100.0, MachineProfile.genericGRBL)
        assertTrue("width=\"200mm\" height=\"100mm\" viewBox=\"0 0 200 100\"" in svg)
        // A spans x 10..40 and y 20..30; flipped in the 100 mm bed, y becomes 80..70.
        assertTrue("<path fill=\"#FF9400\" fill-rule=\"evenodd\" stroke=\"none\" d=\"M10,80 L40,80 L40,70 L10,70 Z\"/>" in svg)
        assertTrue("<g id=\"Cut &amp; score\">" in svg && "stroke=\"#007AFF\"" in svg)
        // The layer with no items is left out, and hidden C, at the origin, would have started at
        // M0,100.
        assertTrue("Unused" !in svg && "M0,100" !in svg)

        val back = SVGImporter.importSVG(svg.toByteArray())
        // Reimported colours come back in lowercase.
        assertEquals(listOf(true to "#ff9400", false to "#007aff"), back.parts.map { it.engrave to it.color })
        // The rotated square keeps its diamond: 10·√2 wide.
        near(Rect(0.0, 0.0, 52.07, 14.14), Rect(0.0, 0.0, back.widthMM, back.heightMM))
    }
}
