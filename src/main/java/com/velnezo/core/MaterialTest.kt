package com.velnezo.core

/** A material test grid: one patch per power x speed cell, speed labels down the left and power labels above the top row. In image mode each patch shows the ramp image when one is given. */
data class MaterialTest(
    val mode: LayerMode = LayerMode.FILL,
    val powers: List<Double> = listOf(20.0, 40.0, 60.0, 80.0, 100.0),
    val speeds: List<Double> = listOf(3000.0, 2000.0, 1000.0),
    val cell: Double = 8.0,
    val gap: Double = 3.0,
    val lineInterval: Double = 0.1,
    /** (power, speed) for the labels; null = labelPower and the slowest speed. */
    val labelSettings: Pair<Double, Double>? = null,
    /** Image bytes drawn in each patch in image mode instead of solid rectangles. */
    val ramp: ByteArray? = null,
) {
    /**
     * Image-mode patches are always 25 wide by 8 tall, whatever the cell size.
     */
    val patch: Pair<Double, Double> get() = if (mode == LayerMode.IMAGE) 25.0 to 8.0 else cell to cell

    /** Sheet size (for framing the artwork). */
    val size: Pair<Double, Double> get() {
        val (pw, ph) = patch
        // The 14 covers the speed label column. With the defaults (5 powers, 3 speeds, cell 8, gap
        // 3) this gives 69 by 39.
        return (14.0 + powers.size * (pw + gap)) to
            (6.0 + speeds.size * (ph + gap))
    }

    /** The test grid with its lower-left corner at (x, y): speed labels on the left, power labels above the top row. */
    fun document(x: Double, y: Double): Document {
        val layers = mutableListOf<Layer>()
        val items = mutableListOf<JobItem>()
        // Labels layer: captured settings if given, else the heuristic floor
        val labels = Layer(
            name = "Labels", mode = LayerMode.FILL,
            powerPercent = labelSettings?.first ?: labelPower(powers),
            speed = labelSettings?.second ?: (speeds.minOrNull() ?: 2000.0),
            lineInterval = lineInterval,
        )
        val labelW = 14.0 // width of the speed label column, left of the grid
        val (pw, ph) = patch
        // The ramp is ignored outside image mode, so other modes always get rectangles.
        val png = if (mode == LayerMode.IMAGE) ramp else null
        speeds.forEachIndexed { r, v ->
            val rowY = y + (speeds.size - 1 - r) * (ph + gap) // first row at the top
            powers.forEachIndexed { c, p ->
                val layer = Layer(
                    name = "${p.toInt()}% @ ${v.toInt()}",
                    mode = mode, powerPercent = p, speed = v, lineInterval = lineInterval,
                )
                // Each cell gets its own layer so it burns at its own power and speed.
                layers += layer
                val content = png?.let { ItemContent.Image(it, ImageAdjustments()) } ?: ItemContent.Shape(Shapes.rectangle(pw, ph))
                items += JobItem(
                    name = layer.name, layerID = layer.id,
                    content = content,
                    x = x + labelW + c * (pw + gap), y = rowY,
                    width = pw, height = ph,
                )
            }
            // The speed label fills the middle half of its row height and is 11 wide, ending 3
            // short of the grid.
            items += JobItem(
                name = "speed ${v.toInt()}", layerID = labels.id,
                content = ItemContent.Text("${v.toInt()}", "Helvetica-Bold"),
                x = x, y = rowY + ph * 0.25, width = labelW - 3, height = ph * 0.5,
            )
        }
        // Power labels sit one gap above the top edge of the top row of patches.
        val topY = y + speeds.size * (ph + gap)
        powers.forEachIndexed { c, p ->
            items += JobItem(
                name = "power ${p.toInt()}", layerID = labels.id,
                content = ItemContent.Text("${p.toInt()}%", "Helvetica-Bold"),
                x = x + labelW + c * (pw + gap), y = topY, width = minOf(pw, 9.0), height = 3.5,
            )
        }
        layers += labels
        return Document(layers = layers, items = items)
    }

    companion object {
        /** A horizontal gray ramp, 200 x 16: value 255 at the left edge falling to 0 at the right. */
        fun rampBitmap(): GrayBitmap {
            val w = 200; val h = 16
            val b = GrayBitmap(w, h)
            for (c in 0 until w) {
                // This uses integer division, so column 0 is 255, column 100 is 127 and column 199
                // is 0.
                val v = 255 - (255 * c) / (w - 1)
                for (r in 0 until h) b[c, r] = v
            }
            return b
        }

        /** Label power: the powers' 35th percentile (not the minimum); 20 when there are none. */
        fun labelPower(powers: List<Double>): Double =
            powers.sorted().getOrElse(Math.round((powers.size - 1) * 0.35).toInt()) { 20.0 }
    }
}
