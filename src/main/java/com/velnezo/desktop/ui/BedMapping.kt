package com.velnezo.desktop.ui

import androidx.compose.ui.geometry.Offset

/**
 * Bed↔canvas mapping. Bed Y grows upwards, so it is flipped against canvas Y.
 */
internal class BedMapping(
    val scale: Float,
    val origin: Offset,
    val bedHeight: Double,
) {
    /**
     * With scale 2, origin (10, 20), bedHeight 100: bed (0, 0) maps to (10, 220).
     */
    fun view(x: Double, y: Double): Offset =
        Offset(origin.x + (x * scale).toFloat(), origin.y + ((bedHeight - y) * scale).toFloat())

    fun bedX(px: Float): Double = ((px - origin.x) / scale).toDouble()
    /**
     * Inverse of view: canvas y 220 maps back to bed y 0.
     */
    fun bedY(py: Float): Double = bedHeight - ((py - origin.y) / scale).toDouble()
}
