/*
 * Exercises the photo tools on an AppState that starts with one 40×30 picture named Pic. Burn
 * previews are rendered off the caller's thread and stored in burnPreviews under a key from
 * previewKey, so the preview helper requests one and polls the Main thread until that key appears.
 * Pro-only jobs are checked to set the paywall reason and leave the document unchanged.
 */
package com.velnezo.desktop

import com.velnezo.core.DitherMethod
import com.velnezo.core.GrayBitmap
import com.velnezo.core.ItemContent
import com.velnezo.core.LayerMode
import com.velnezo.core.Rect
import com.velnezo.desktop.platform.AwtImaging
import com.velnezo.desktop.ui.adjustPhoto
import com.velnezo.desktop.ui.canMask
import com.velnezo.desktop.ui.maskSelection
import com.velnezo.desktop.ui.photoAdjustments
import com.velnezo.desktop.ui.photoDither
import com.velnezo.desktop.ui.removeMask
import com.velnezo.desktop.ui.setPhotoDither
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Photo jobs through AppState and the photo tools: crop, invert, adjust, dither, burn preview, mask, and the Pro-only trace and pack. */
class PhotoJobsTest {
    /**
     * The picture comes from picture() at its default 40×30 and is left selected, which
     * maskToShape relies on.
     */
    private fun state() = freshState("photo").apply { addImage(picture(), "Pic") }

    @Test
    fun addAndCrop() {
        val s = state()
        val p = s.item("Pic")
        assertEquals(listOf(10.0, 10.0, 60.0, 45.0), listOf(p.x, p.y, p.width, p.height))
        assertEquals(LayerMode.IMAGE, s.document.layer(p.layerID)!!.mode)
        // The crop rectangle is in fractions of the picture: the left half, at full height. The
        // item keeps its corner and halves its width from 60 to 30 mm, and the image data shrinks
        // from 40×30 to 20×30 pixels.
        s.cropSelectedPhoto(Rect(0.0, 0.0, 0.5, 1.0))
        val c = s.item("Pic")
        assertEquals(listOf(10.0, 10.0, 30.0, 45.0), listOf(c.x, c.y, c.width, c.height))
        assertEquals(20 to 30, AwtImaging.size((c.content as ItemContent.Image).data))
        assertNull(s.lastError)
    }

    @Test
    fun invertForLightMarkingAndBack() {
        val s = state()
        val layer = s.item("Pic").layerID
        s.photosNegative(true, layer)
        assertTrue(s.photoInvert("Pic"))
        s.photosNegative(false, layer)
        assertFalse(s.photoInvert("Pic"))
    }

    /** Renders the preview of the photo and waits for it on the app's Main thread. */
    private fun AppState.preview(): GrayBitmap {
        val item = item("Pic")
        // The key is taken before rendering, so the wait looks for this render's key.
        val key = previewKey(item)!!
        burnPreview(item)
        waitUntil { key in burnPreviews }
        return burnPreviews.getValue(key)
    }

    @Test
    fun adjustDitherAndBurnPreview() {
        val s = state()
        s.setPhotoDither(DitherMethod.GRAYSCALE)
        assertEquals(DitherMethod.GRAYSCALE, s.photoDither)
        val plain = s.preview()
        // 600 by 450 pixels is ten per mm of the 60 by 45 mm item. Column 5 falls in the dark half
        // and column 595 in the light half.
        assertEquals(600 to 450, plain.width to plain.height)
        assertTrue(plain[5, 200] < 64 && plain[595, 200] > 192)
        s.adjustPhoto { it.copy(brightness = 0.5) }
        assertEquals(0.5, s.photoAdjustments!!.brightness)
        assertTrue(s.preview()[5, 200] > plain[5, 200] + 50)
        // The stale preview of the same photo is dropped.
        assertEquals(1, s.burnPreviews.size)
        s.setPhotoDither(DitherMethod.THRESHOLD)
        // Pixels are bytes, so -1 is 255: with the layer's own threshold, every pixel comes out
        // white.
        assertTrue(s.preview().pixels.all { it.toInt() == -1 })
        // Brightened, the dark half is grey 159: the layer's threshold 200 burns it, as the G-code would.
        s.updateLayer(s.document.layer(s.item("Pic").layerID)!!.copy(threshold = 200))
        assertEquals(0 to 255, s.preview().let { it[5, 200] to it[595, 200] })
    }

    @Test
    fun maskToShape() {
        val s = state()
        val photo = s.selection!!
        s.addShape(true)
        s.updateItem(s.item("Circle").copy(x = 20.0, y = 20.0, width = 20.0, height = 20.0))
        s.selectAll()
        assertTrue(s.canMask)
        s.maskSelection()
        // Masking leaves only the picture selected, and the circle stays in the document, so two
        // items remain.
        assertEquals(setOf(photo), s.selectedIDs)
        val clip = s.item("Pic").clipOnBed!!.single()
        // clipOnBed is in bed coordinates, so its points lie within the circle's 20 to 40 mm
        // square, give or take 0.1 mm.
        assertTrue(clip.points.all { it.x in 19.9..40.1 && it.y in 19.9..40.1 })
        assertEquals(2, s.document.items.size)
        s.removeMask()
        assertNull(s.item("Pic").clip)
    }

    @Test
    fun traceAndPackNeedPro() {
        val s = state()
        val before = s.document
        s.traceSelection(silhouetteOnly = false)
        assertEquals("Tracing pictures into shapes is part of VelneZo Pro.", s.paywallReason)
        assertTrue(s.traceJobs.isEmpty())
        s.showPaywall = false
        // packPieces suspends, so it runs inside runBlocking; without Pro it returns null.
        val packed = runBlocking { s.packPieces(Rect(0.0, 0.0, 150.0, 200.0), 2.0, turn = true, fillWithCopies = false) }
        assertNull(packed)
        assertTrue(s.showPaywall)
        assertEquals("Packing pieces to save material is part of VelneZo Pro.", s.paywallReason)
        // Neither gated job changed the document, compared by equality with the one taken at the
        // start.
        assertEquals(before, s.document)
    }
}
