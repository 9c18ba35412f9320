/*
 * Tests the cutting-layout helpers: nesting pieces on a sheet, generating puzzle cuts over a
 * picture, placing stencil bridges across holes, and ordering pieces after breaking a shape apart.
 * The box helper builds closed four-corner polylines, counter-clockwise by default. A reversed box
 * marks an inner loop, which the stencil test needs. The rounded helper trims floating-point error
 * so that whole Rect values can be compared.
 */
package com.velnezo.core

import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CutLayoutTest {
    private fun box(x0: Double, y0: Double, x1: Double, y1: Double, ccw: Boolean = true): Polyline {
        val pts = listOf(Point2(x0, y0), Point2(x1, y0), Point2(x1, y1), Point2(x0, y1))
        // Reversing the corner order flips the winding, which is how a box is made into a hole.
        return Polyline(if (ccw) pts else pts.reversed(), true)
    }

    @Test
    fun nestingPacksPartsApartOnTheSheet() {
        val sheet = Rect(0.0, 0.0, 100.0, 100.0)
        // The last piece is 150 mm wide, wider than the 100 mm sheet, so it alone must be left
        // unplaced.
        val pieces = listOf(box(0.0, 0.0, 40.0, 40.0), box(5.0, 5.0, 45.0, 45.0), box(0.0, 0.0, 30.0, 60.0), box(0.0, 0.0, 150.0, 10.0))
            .map { Nesting.Piece(listOf(it)) }
        val result = Nesting.pack(pieces, Nesting.Options(sheet, gap = 2.0, resolution = 0.5))
        assertEquals(listOf(3), result.unplaced)
        assertEquals(setOf(0, 1, 2), result.placements.map { it.piece }.toSet())
        // Each placement's apply maps a piece's points to their sheet position, and the bounds of
        // the mapped paths are then checked.
        val placed = result.placements.map { pl -> Shapes.bounds(pieces[pl.piece].paths.map { it.mapped(pl::apply) }) }
        for (r in placed) assertTrue(r.minX >= -1e-6 && r.minY >= -1e-6 && r.maxX <= 100 + 1e-6 && r.maxY <= 100 + 1e-6, "$r off the sheet")
        for (a in placed) for (b in placed) if (a !== b) {
            // Two boxes are apart when one lies wholly left of, right of, above or below the other
            // with at least the 2 mm gap, allowing 1e-6 for rounding.
            val apart = a.maxX + 2 <= b.minX + 1e-6 || b.maxX + 2 <= a.minX + 1e-6 || a.maxY + 2 <= b.minY + 1e-6 || b.maxY + 2 <= a.minY + 1e-6
            assertTrue(apart, "$a and $b closer than the gap")
        }
        // A piece packed again with copies fills the sheet further.
        val copies = Nesting.pack(pieces.take(1), Nesting.Options(sheet, gap = 2.0, resolution = 0.5, fillWithCopies = true))
        // With the 2 mm gap, 40 + 2 + 40 = 82 mm fits across the sheet but a third piece would
        // need 124, so two rows of two give four placements.
        assertEquals(4, copies.placements.size)
    }

    @Test
    fun puzzleCutsSplitThePictureIntoPieces() {
        // Twenty pieces on a 300 × 200 picture come out as 5 columns and 4 rows.
        assertEquals(5 to 4, Puzzle.grid(20, 300.0, 200.0))
        assertEquals(6 to 1, Puzzle.grid(100, 100.0, 20.0))
        val rect = Rect(10.0, 20.0, 90.0, 60.0)
        val cuts = Puzzle.pictureCuts(rect, 3, 2)
        // The first cut is the closed outline of the rect, from 10..100 across and 20..80 down.
        assertEquals(box(10.0, 20.0, 100.0, 80.0), cuts[0])
        // One horizontal cut through the middle, then two vertical ones, each edge to edge.
        val inner = cuts.drop(1)
        // Each cut has 72 points for every cell it crosses plus one end point: 3 cells along the
        // horizontal cut and 2 along each vertical one.
        assertEquals(listOf(1 + 3 * 72, 1 + 2 * 72, 1 + 2 * 72), inner.map { it.points.size })
        // The vertical cuts fall at x 40 and 70, a third of the 90 mm width apart; the horizontal
        // one at y 50, half the 60 mm height.
        assertEquals(listOf(Point2(10.0, 50.0), Point2(40.0, 20.0), Point2(70.0, 20.0)), inner.map { it.points.first() })
        assertEquals(listOf(Point2(100.0, 50.0), Point2(40.0, 80.0), Point2(70.0, 80.0)), inner.map { it.points.last() })
        // Tabs stay within a quarter of a cell of their cut line.
        assertTrue(inner[0].points.all { it.y in 42.0..58.0 && it.x in 10.0..100.0 })
        // 32..48 is x 40 ± 8, against a 30 mm cell width.
        assertTrue(inner[1].points.all { it.x in 32.0..48.0 })
        // The same arguments give the same cuts, while another seed gives different ones.
        assertEquals(cuts, Puzzle.pictureCuts(rect, 3, 2))
        assertNotEquals(cuts, Puzzle.pictureCuts(rect, 3, 2, seed = 8))
    }

    @Test
    fun stencilBridgesHoldTheMiddleOfAnO() {
        // A 30 mm square with a 10 mm hole: the bars cross the 10 mm of material above and below the hole.
        val o = listOf(box(0.0, 0.0, 30.0, 30.0), box(10.0, 10.0, 20.0, 20.0, ccw = false))
        // Only index 1, the clockwise inner box, is reported as a hole.
        assertEquals(listOf(1), Stencil.holes(o))
        val bars = Stencil.bridges(o, 2.0, 2).map { Shapes.bounds(listOf(it)) }
        // Each 2 mm bar sits at x 14..16 and spans 10 mm of material plus 0.3 mm at each end,
        // hence a height of 10.6 starting at 19.7 or -0.3.
        assertEquals(listOf(Rect(14.0, 19.7, 2.0, 10.6), Rect(14.0, -0.3, 2.0, 10.6)), bars.map(::rounded))
        // Asking for a single bridge keeps only the top bar.
        assertEquals(listOf(Rect(14.0, 19.7, 2.0, 10.6)), Stencil.bridges(o, 2.0, 1).map { rounded(Shapes.bounds(listOf(it))) })
        // A wide hole gets its bars sideways, where the material is much thinner.
        val slot = listOf(box(0.0, 0.0, 60.0, 30.0), box(5.0, 10.0, 55.0, 20.0, ccw = false))
        // The slot's side walls are 5 mm thick, so 5.6 mm bars cross them at y 14..16.
        assertEquals(listOf(Rect(54.7, 14.0, 5.6, 2.0), Rect(-0.3, 14.0, 5.6, 2.0)),
            Stencil.bridges(slot, 2.0, 2).map { rounded(Shapes.bounds(listOf(it))) })
        // A box without a hole needs no bridges.
        assertEquals(emptyList(), Stencil.bridges(listOf(box(0.0, 0.0, 5.0, 5.0)), 2.0, 2))
    }

    @Test
    fun brokenApartPiecesComeInRowsFromTheTop() {
        // Tops 10, 9.7 and 9.4: the first two make a row, read left to right, whatever order they came in.
        val pieces = listOf(box(0.0, 9.2, 0.2, 9.4), box(1.0, 9.5, 1.2, 9.7), box(2.0, 9.8, 2.2, 10.0))
        // The expected order 1, 2, 0 puts the piece at x 0 last, although it was listed first.
        assertEquals(listOf(1.0, 2.0, 0.0), Shapes.breakApart(pieces).map { Shapes.bounds(it).minX })
    }

    /**
     * Rounding to three places keeps floating-point error from breaking the Rect equality checks.
     */
    private fun rounded(r: Rect) = Rect(r.x.roundedToPlaces(3), r.y.roundedToPlaces(3), r.width.roundedToPlaces(3), r.height.roundedToPlaces(3))
}
