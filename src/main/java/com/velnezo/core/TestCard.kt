/*
 * Builds a test-card Document from a mascot, a gray-step wedge, "light"/"dark" text labels and a
 * row of five power sample rectangles. The mascot is a dithered image layer when picture bytes are
 * given and a filled-outline layer otherwise. Each JobItem points to its Layer by id. The mascot
 * height from mascotHeight sets the wedge height, the label positions and the height returned by
 * size().
 */
package com.velnezo.core

/** Mascot + gray-step wedge + labeled power sample swatches. */
object TestCard {
    fun document(
        mascot: List<Polyline>,
        basePower: Double, speed: Double,
        photoPower: Double, photoSpeed: Double,
        x: Double, y: Double,
        codec: ImageCodec,
        picture: ByteArray? = null, invertPicture: Boolean = false,
    ): Document {
        val layers = mutableListOf<Layer>()
        val items = mutableListOf<JobItem>()
        val mascotW = 40.0
        // Computed once and shared by the mascot, the wedge and the "light" label, so all three
        // stay aligned for any aspect ratio.
        val mascotH = mascotHeight(mascot, picture, codec)
        if (picture != null) {
            val art = Layer(name = "Mascot", mode = LayerMode.IMAGE,
                powerPercent = photoPower, speed = photoSpeed, dither = DitherMethod.STUCKI)
            layers.add(art)
            items.add(JobItem(name = "VelneZo", layerID = art.id,
                content = ItemContent.Image(picture, ImageAdjustments(invert = invertPicture)),
                x = x, y = y + 16, width = mascotW, height = mascotH))
        } else {
            val art = Layer(name = "Mascot", mode = LayerMode.FILL, powerPercent = basePower, speed = speed)
            layers.add(art)
            items.add(JobItem(name = "VelneZo", layerID = art.id,
                content = ItemContent.Shape(mascot),
                x = x, y = y + 16, width = mascotW, height = mascotH))
        }
        val wedgeLayer = Layer(name = "Shading", mode = LayerMode.IMAGE,
            powerPercent = photoPower, speed = photoSpeed, dither = DitherMethod.STUCKI)
        layers.add(wedgeLayer)
        items.add(JobItem(name = "Gray steps", layerID = wedgeLayer.id,
            content = ItemContent.Image(codec.encodeGrayPNG(grayWedge(10)), ImageAdjustments()),
            x = x + mascotW + 6, y = y + 16, width = 10.0, height = mascotH))
        val frameLayer = Layer(name = "Labels", mode = LayerMode.LINE,
            powerPercent = basePower, speed = maxOf(speed, 1500.0))
        items.add(JobItem(name = "light", layerID = frameLayer.id,
            content = ItemContent.Text("light", "Helvetica-Bold"),
            x = x + mascotW + 17, y = y + 16 + mascotH - 3, width = 7.0, height = 2.5))
        items.add(JobItem(name = "dark", layerID = frameLayer.id,
            content = ItemContent.Text("dark", "Helvetica-Bold"),
            x = x + mascotW + 17, y = y + 16.5, width = 7.0, height = 2.5))
        listOf(40.0, 55.0, 70.0, 85.0, 100.0).forEachIndexed { i, pct ->
            val p = minOf(100.0, basePower * pct / 70)
            val layer = Layer(name = "${p.toInt()}%", mode = LayerMode.FILL, powerPercent = p, speed = speed)
            layers.add(layer)
            // A 14-unit pitch with 10-wide swatches leaves 4 units between them, so the five
            // swatches end at x + 66, inside the 70 width reported by size().
            val sx = x + i * 14
            items.add(JobItem(name = layer.name, layerID = layer.id,
                content = ItemContent.Shape(Shapes.rectangle(1.0, 1.0)),
                x = sx, y = y + 5, width = 10.0, height = 8.0))
            items.add(JobItem(name = "${p.toInt()}", layerID = frameLayer.id,
                content = ItemContent.Text("${p.toInt()}%", "Helvetica-Bold"),
                x = sx, y = y, width = 9.0, height = 3.0))
        }
        // Added after the sample layers, so it is last in the layer list even though its items
        // were created earlier.
        layers.add(frameLayer)
        return Document(layers, items)
    }

    fun grayWedge(steps: Int): GrayBitmap {
        val w = 20
        val rowsPerStep = 20
        val h = steps * rowsPerStep
        val b = GrayBitmap(w, h)
        for (s in 0 until steps) {
            // Integer division darkens the steps evenly without reaching pure white or black. With
            // 10 steps, step 0 is 255 - 23 = 232 and step 9 is 255 - 231 = 24.
            val shade = 255 - 255 * (s + 1) / (steps + 1)
            for (r in 0 until rowsPerStep) for (c in 0 until w) b.set(c, s * rowsPerStep + r, shade)
        }
        return b
    }

    fun size(mascot: List<Polyline>, codec: ImageCodec, picture: ByteArray? = null) =
        70.0 to 16 + mascotHeight(mascot, picture, codec)

    fun mascotHeight(
        mascot: List<Polyline>, picture: ByteArray?, codec: ImageCodec
    ): Double {
        if (picture != null) {
            codec.size(picture)?.let { (w, h) ->
                if (w > 0) return 40.0 * h / w
            }
        }
        val mb = Shapes.bounds(mascot)
        // Keeps the outline's aspect ratio at 40 wide, and falls back to a square 40 when the
        // bounds are null or have zero width.
        return if (!mb.isNull && mb.width != 0.0) 40 * mb.height / mb.width else 40.0
    }
}
