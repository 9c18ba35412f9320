/*
 * Tests the core image code: dithering gray bitmaps into pure black and white dots, tone
 * adjustments, and tracing dark regions into outline loops. The gray helper builds each GrayBitmap
 * by calling a value function for every pixel. Traced outlines are checked in image-width units
 * and then mapped onto a job item's rectangle on the bed.
 */
package com.velnezo.core

import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class BitmapTest {
    /**
     * Fills row by row, calling v with x then y and storing each result through the bitmap's
     * indexed set.
     */
    private fun gray(w: Int, h: Int, v: (Int, Int) -> Int) = GrayBitmap(w, h).also { b ->
        for (y in 0 until h) for (x in 0 until w) b[x, y] = v(x, y)
    }

    @Test
    fun ditherKeepsTheToneWithOnlyBlackAndWhiteDots() {
        // A quarter-gray square (64) should come out about three quarters black (Atkinson, which drops a
        // quarter of the error, runs a little darker).
        val quarter = gray(32, 32) { _, _ -> 64 }
        // GRAYSCALE and THRESHOLD are left out of this loop because they do not diffuse error;
        // both are checked separately below.
        for (m in DitherMethod.entries - DitherMethod.GRAYSCALE - DitherMethod.THRESHOLD) {
            val out = Dither.apply(m, quarter)
            // The mask reads each byte as 0..255, so a stored byte of -1 counts as 255.
            assertTrue(out.pixels.all { it.toInt() and 0xFF in setOf(0, 255) }, "$m")
            // 1024 is the 32 × 32 pixel count, so this gives the fraction of black pixels.
            val black = out.pixels.count { it.toInt() == 0 } / 1024.0
            assertTrue(abs(black - 0.75) < 0.1, "$m gives $black black")
        }
        // GRAYSCALE hands back the very same bitmap object, not a new one.
        assertSame(quarter, Dither.apply(DitherMethod.GRAYSCALE, quarter))
        // Threshold splits at its own level; the others at mid-gray.
        val ramp = gray(256, 1) { x, _ -> x }
        // The ramp holds each value 0..255 once, so a level of 100 blackens exactly the 100 values
        // below it.
        assertEquals(100, Dither.apply(DitherMethod.THRESHOLD, ramp, 100).pixels.count { it.toInt() == 0 })
        // An all-white input must come out with no black dots at all.
        assertEquals(0, Dither.apply(DitherMethod.FLOYD_STEINBERG, gray(8, 8) { _, _ -> 255 }).pixels.count { it.toInt() == 0 })
    }

    @Test
    fun photoAdjustmentsMoveTonesTheRightWay() {
        val row = gray(5, 1) { x, _ -> listOf(0, 64, 128, 192, 255)[x] }
        fun tones(a: ImageAdjustments) = row.adjusted(a).let { b -> (0 until 5).map { b[it, 0] } }
        assertEquals(listOf(0, 64, 128, 192, 255), tones(ImageAdjustments()))
        // Inversion is 255 minus the tone, so 64 becomes 191.
        assertEquals(listOf(255, 191, 127, 63, 0), tones(ImageAdjustments(invert = true)))
        // Brightness 0.2 adds 0.2 × 255 = 51 and clips at 255, so 192 becomes 243 and 255 stays
        // 255.
        assertEquals(listOf(51, 115, 179, 243, 255), tones(ImageAdjustments(brightness = 0.2)))
        // Contrast spreads tones away from mid-gray; negative contrast pulls them in.
        assertEquals(listOf(0, 0, 129, 255, 255), tones(ImageAdjustments(contrast = 0.5)))
        // Negative contrast roughly halves each tone's distance from mid-gray, so 0 becomes 64 and
        // 255 becomes 191.
        assertEquals(listOf(64, 96, 128, 160, 191), tones(ImageAdjustments(contrast = -0.5)))
        val g = tones(ImageAdjustments(gamma = 2.0))
        // Gamma 2.0 keeps black and white fixed and lifts mid-gray above 128.
        assertTrue(g[0] == 0 && g[4] == 255 && g[2] > 128)
        // Sharpening deepens the dark dot in the middle of a light patch.
        val dot = gray(3, 3) { x, y -> if (x == 1 && y == 1) 100 else 200 }
        assertTrue(dot.adjusted(ImageAdjustments(sharpen = 1.0))[1, 1] < 100)
    }

    @Test
    fun traceOutlinesDarkShapesWithTheirHoles() {
        // A 10-pixel black square with a 4-pixel white hole, on a 20-pixel white image.
        val img = gray(20, 20) { x, y -> if (x in 5..14 && y in 5..14 && !(x in 8..11 && y in 8..11)) 0 else 255 }
        // The ring gives two loops, one for the outer edge and one for the hole's edge.
        val loops = Trace.outlines(img)
        assertEquals(2, loops.size)
        // Sorting by absolute area puts the outer square first, whatever its winding sign.
        val (outer, hole) = loops.sortedByDescending { abs(Trace.area(it.points)) }
        // Outlines run counter-clockwise, holes clockwise, in units of the image width.
        assertTrue(abs(Trace.area(outer.points) - 0.25) < 0.005 && abs(Trace.area(hole.points) + 0.04) < 0.003,
            "${Trace.area(outer.points)} ${Trace.area(hole.points)}")
        // Bounds of 0.25 and 0.75 are the pixel edges 5 and 15 divided by the 20-pixel width.
        val b = Shapes.bounds(listOf(outer))
        assertTrue(abs(b.minX - 0.25) < 1e-9 && abs(b.maxX - 0.75) < 1e-9 && abs(b.minY - 0.25) < 1e-9 && abs(b.maxY - 0.75) < 1e-9, "$b")

        // Placed on a 40 mm item, the square covers its middle half.
        val item = JobItem(name = "Traced", layerID = "L", content = ItemContent.Shape(emptyList()), x = 100.0, y = 50.0, width = 40.0, height = 40.0)
        // The unit outline is scaled into the 40 mm item at 100, 50, so 0.25..0.75 lands at
        // 110..130 across and 60..80 down.
        val placed = Shapes.bounds(Trace.onBed(listOf(outer), 1.0, item))
        assertEquals(Rect(110.0, 60.0, 20.0, 20.0), Rect(placed.x.roundedToPlaces(6), placed.y.roundedToPlaces(6),
            placed.width.roundedToPlaces(6), placed.height.roundedToPlaces(6)))

        // An image with no dark pixel has nothing to trace and throws Trace.Failure.
        assertFailsWith<Trace.Failure> { Trace.outlines(gray(8, 8) { _, _ -> 255 }) }
        // A dark square drawn on a clear background traces through ARGB too, and its silhouette drops the hole.
        val argb = IntArray(400) { i -> if ((img.pixels[i].toInt() and 0xFF) == 0) 0xFF000000.toInt() else 0 }
        // Opaque black stands where img is black and fully transparent elsewhere, giving the same
        // outer loop and hole.
        assertEquals(2, Trace.outlines(argb, 20, 20).size)
        // The silhouette keeps only the outer loop.
        assertEquals(1, Trace.silhouette(img).size)
    }
}
