/*
 * Holds 8-bit gray pixels in one ByteArray indexed y * width + x and makes adjusted copies without
 * changing itself. The default fill byte -1 reads back as 255, so a new bitmap is all white.
 * adjusted works in 0..1 doubles: it sharpens first, then maps each pixel through brightness,
 * contrast, gamma and invert before rounding back to bytes.
 */
package com.velnezo.core

import kotlin.math.pow

/** An 8-bit grayscale image, row-major; 0 is black (burns), 255 is white (doesn't). */
class GrayBitmap(val width: Int, val height: Int, val pixels: ByteArray = ByteArray(width * height) { -1 }) {
    // Masking undoes Kotlin's signed Byte, so stored values 128..255 don't read back as negatives.
    operator fun get(x: Int, y: Int): Int = pixels[y * width + x].toInt() and 0xFF

    operator fun set(x: Int, y: Int, v: Int) {
        pixels[y * width + x] = v.coerceIn(0, 255).toByte()
    }

    /**
     * This bitmap with [a] applied: brightness and contrast (-1..1), gamma, sharpen (0..2),
     * then invert.
     */
    fun adjusted(a: ImageAdjustments): GrayBitmap {
        var v = DoubleArray(pixels.size) { (pixels[it].toInt() and 0xFF) / 255.0 }
        if (a.sharpen > 0 && width > 2 && height > 2) {
            val src = v
            v = DoubleArray(src.size) { i ->
                val x = i % width; val y = i / width
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) src[i]
                else {
                    val around = src[i - 1] + src[i + 1] + src[i - width] + src[i + width]
                    src[i] + a.sharpen * (4 * src[i] - around) / 4
                }
            }
        }
        // Positive contrast steepens the tones about mid-gray, negative flattens them.
        val slope = if (a.contrast >= 0) 1 / (1 - a.contrast.coerceAtMost(0.99)) else 1 + a.contrast
        val out = ByteArray(pixels.size) { i ->
            var p = (v[i] + a.brightness - 0.5) * slope + 0.5
            p = p.coerceIn(0.0, 1.0)
            if (a.gamma > 0 && a.gamma != 1.0) p = p.pow(1 / a.gamma)
            if (a.invert) p = 1 - p
            (p * 255).roundedHalfAwayFromZero().toInt().coerceIn(0, 255).toByte()
        }
        return GrayBitmap(width, height, out)
    }
}
