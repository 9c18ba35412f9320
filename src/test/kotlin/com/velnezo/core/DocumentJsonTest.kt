/*
 * Tests the JSON form of a Document: a full round trip of every layer and item field, and reading
 * a sparse hand-written file. The first test checks that decoding the encoded text gives back an
 * equal document. It also checks that encoding again gives identical text, so field order and
 * number format stay stable. The second test shows which defaults are filled in and how ids and
 * group keys are normalised on reading.
 */
package com.velnezo.core

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class DocumentJsonTest {
    @Test
    fun documentSurvivesWriteAndReadBack() {
        val engrave = Layer(name = "Engrave", mode = LayerMode.FILL, powerPercent = 62.5, speed = 3000.0, passes = 2,
            lineInterval = 0.07, dither = DitherMethod.ATKINSON, scanAngle = 45.0, crossHatch = true,
            airAssist = true, pauseAfter = true, constantPower = true, enabled = false)
        val photo = Layer(name = "Photo", mode = LayerMode.IMAGE, powerPercent = 40.0, speed = 2000.0, minPowerPercent = 5.0,
            threshold = 90, bidirectional = false)
        val ring = Polyline(listOf(Point2(0.0, 0.0), Point2(1.5, 0.0), Point2(1.0, 1.25)), true)
        val shape = JobItem(name = "Shape", layerID = engrave.id, content = ItemContent.Shape(listOf(ring)),
            x = 1.0, y = 2.5, width = 30.0, height = 20.0, rotation = 12.5, flipX = true, groupID = "A",
            clip = listOf(ring), cornerRadius = 2.0, sheet = 2,
            nodes = listOf(VectorPath(listOf(VectorNode(Point2(0.0, 0.0), hOut = Point2(0.5, 0.5), smooth = true),
                VectorNode(Point2(1.0, 0.0), hIn = Point2(0.75, -0.5))), closed = false)))
        // These arbitrary image bytes, negative ones included, must come back unchanged for the
        // documents to be equal.
        val image = JobItem(name = "Image", layerID = photo.id,
            content = ItemContent.Image(byteArrayOf(-119, 80, 78, 71, 0, 7), ImageAdjustments(0.1, -0.2, 1.4, true, 0.5)),
            x = 40.0, y = 40.0, width = 10.0, height = 8.0, hidden = true, flipY = true)
        // The text holds an accented letter, quotes and a newline, which the encoder must escape
        // and the decoder restore.
        val text = JobItem(name = "Text", layerID = engrave.id, content = ItemContent.Text("Hé \"there\"\n2", "Inter"),
            x = 0.0, y = 60.0, width = 50.0, height = 10.0, groupID = "A",
            pen = PenPath(listOf(Point2(0.0, 0.0), Point2(3.0, 4.0)), closed = false, smooth = false),
            textStyle = TextStyle(underline = true, curve = -30.0, alignment = LineAlignment.RIGHT,
                onPath = TextPath(Polyline(listOf(Point2(0.0, 0.0), Point2(10.0, 0.0)), false), 12.0, 0.25, -1,
                    shapeID = shape.id, reversed = false)))
        // The group id A, shared by the shape and the text, is given the display name Letters.
        val doc = Document(listOf(engrave, photo), listOf(shape, image, text), mapOf("A" to "Letters"),
            sheetCount = 3, usesYourSettings = true)

        val json = DocumentJson.encode(doc)
        assertEquals(doc, DocumentJson.decode(json))
        // Encoding the decoded document again must give the same text, so the output depends only
        // on the document.
        assertEquals(json, DocumentJson.encode(DocumentJson.decode(json)))
    }

    @Test
    fun readingFillsDefaultsAndNormalisesIds() {
        // The mode is written in lower case, passes is fractional, the text content uses an _0
        // key, and group c maps to a number.
        val doc = DocumentJson.decode("""
            {"layers":[{"id":"l1","name":"Cut","mode":"line","powerPercent":80,"speed":1500,"passes":1.5}],
             "items":[{"id":"i1","name":"T","layerID":"l1","content":{"text":{"_0":"Hi","fontName":"Inter"}},
                       "x":1,"y":2,"width":3,"height":4,"groupID":"b"}],
             "groupNames":{"b":"Bee","c":7}}""")
        val layer = doc.layers.single()
        // The id l1 is read as L1 and passes 1.5 as 1, while the missing lineInterval, dither and
        // enabled get 0.1, STUCKI and true.
        assertEquals(listOf("L1", 1, 0.1, DitherMethod.STUCKI, true), listOf(layer.id, layer.passes, layer.lineInterval, layer.dither, layer.enabled))
        // The item's layerID, written as l1, still finds the layer, so references are normalised
        // the same way as ids.
        assertEquals(layer, doc.layer(doc.items.single().layerID))
        assertEquals("Bee", doc.groupName("B"))
        // Key b becomes B, and the entry c, whose value is a number, is dropped.
        assertEquals(mapOf("B" to "Bee"), doc.groupNames)
        // A file with layers but no items key throws NoSuchElementException.
        assertFailsWith<NoSuchElementException> { DocumentJson.decode("""{"layers":[]}""") }
    }
}
