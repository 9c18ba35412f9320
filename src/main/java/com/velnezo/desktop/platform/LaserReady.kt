package com.velnezo.desktop.platform

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pre-tones a photo for a crisper laser engrave.
 *
 * Pipeline: upright -> levels -> gamma -> 3x3 median -> unsharp mask -> levels, producing a
 * greyscale PNG that keeps the source alpha.
 */
object LaserReady {

    /** Returns the toned image as PNG bytes, or null if it could not be decoded. */
    fun enhance(data: ByteArray): ByteArray? {
        var img = AwtImaging.upright(data) ?: return null
        // Cap the longest edge (aspect preserved) so the pure-Kotlin filters stay fast.
        if (maxOf(img.width, img.height) > MAX) {
            // Scale so the longest edge becomes MAX. For example, 6000x4000 gives k = 0.5 and a
            // 3000x2000 result.
            val k = MAX.toDouble() / maxOf(img.width, img.height)
            val w = maxOf(1, (img.width * k).roundToInt())
            val h = maxOf(1, (img.height * k).roundToInt())
            val s = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            s.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                drawImage(img, 0, 0, w, h, null); dispose()
            }
            img = s
        }
        val w = img.width; val h = img.height
        val pix = img.getRGB(0, 0, w, h, null, 0, w)
        val sz = w * h
        // Alpha is kept apart from the tone work and written back unchanged into the output
        // pixels.
        val alpha = IntArray(sz) { (pix[it] ushr 24) and 0xFF }
        // Luma uses the Rec. 709 weights, scaled to 0..1.
        var v = FloatArray(sz) { i ->
            val px = pix[i]
            (0.2126f * ((px ushr 16) and 0xFF) + 0.7152f * ((px ushr 8) and 0xFF) + 0.0722f * (px and 0xFF)) / 255f
        }
        percentileStretch(v, alpha)
        for (i in v.indices) {
            // Gamma 0.82 lifts mid-tones; the v^4 term pulls highlights down. For example, 0.5
            // becomes about 0.560 and 1.0 becomes 0.94.
            val lifted = v[i].toDouble().pow(0.82).toFloat()
            v[i] = lifted - 0.06f * lifted.toDouble().pow(4.0).toFloat()   // gamma lift + highlight roll-off
        }
        v = median3(v, w, h)
        val blur = gaussian(v, w, h, 2.5)
        // Unsharp mask with amount 0.6, clamped so overshoot at edges cannot leave 0..1.
        for (i in v.indices) v[i] = (v[i] + 0.6f * (v[i] - blur[i])).coerceIn(0f, 1f)
        percentileStretch(v, alpha)                            // re-stretch after sharpening
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        out.setRGB(0, 0, w, h, IntArray(sz) { i ->
            val g = (v[i] * 255f).roundToInt().coerceIn(0, 255)
            (alpha[i] shl 24) or (g shl 16) or (g shl 8) or g
        }, 0, w)
        val bos = ByteArrayOutputStream()
        ImageIO.write(out, "png", bos)
        return bos.toByteArray()
    }

    // Linear levels stretch between the 1st and 99th percentile of the visible pixels
    // (alpha > 8), so stray specks don't pin the range. Skipped when the range is too narrow.
    private fun percentileStretch(v: FloatArray, alpha: IntArray) {
        val hist = IntArray(256)
        var n = 0
        // Nearly transparent pixels are left out of the histogram, but the stretch below still
        // rescales them.
        for (i in v.indices) if (alpha[i] > 8) { hist[(v[i] * 255f).roundToInt().coerceIn(0, 255)]++; n++ }
        if (n == 0) return
        val lo = hist.stretchPercentile(n, 0.01); val hi = hist.stretchPercentile(n, 0.99)
        // A near-flat image would get a huge gain and amplify noise, so it is left as is.
        if (hi - lo < 8) return
        val s = 255f / (hi - lo)
        // With lo = 10 and hi = 245, bin 10 maps to 0, bin 245 maps to 1, and anything outside is
        // clamped.
        for (i in v.indices) v[i] = (((v[i] * 255f) - lo) * s / 255f).coerceIn(0f, 1f)
    }

    private fun IntArray.stretchPercentile(n: Int, p: Double): Int {
        // Returns the first bin whose running count exceeds floor(n * p). With n = 1000 and p =
        // 0.01, that is the bin holding the 11th pixel.
        val target = (n * p).toInt(); var seen = 0
        for (i in 0 until 256) { seen += this[i]; if (seen > target) return i }
        return 255
    }

    // 3x3 median filter, edge-clamped: removes salt-and-pepper noise while keeping edges.
    private fun median3(v: FloatArray, w: Int, h: Int): FloatArray {
        val out = FloatArray(v.size); val win = FloatArray(9)
        for (y in 0 until h) for (x in 0 until w) {
            var n = 0
            for (dy in -1..1) for (dx in -1..1) {
                val xx = min(w - 1, max(0, x + dx)); val yy = min(h - 1, max(0, y + dy))
                win[n++] = v[yy * w + xx]
            }
            win.sort()
            // The middle of nine sorted values is the median.
            out[y * w + x] = win[4]
        }
        return out
    }

    // Separable Gaussian, edge-clamped.
    private fun gaussian(v: FloatArray, w: Int, h: Int, sigma: Double): FloatArray {
        // The radius covers 3 sigma; sigma 2.5 gives r = 7, a 15-tap kernel.
        val r = (sigma * 3).toInt().coerceAtLeast(1)
        val kernel = FloatArray(2 * r + 1) { exp(-((it - r) * (it - r)) / (2.0 * sigma * sigma)).toFloat() }
        // Normalised to sum 1, so flat regions come out unchanged.
        val s = kernel.sum(); for (i in kernel.indices) kernel[i] /= s
        val tmp = FloatArray(v.size); val out = FloatArray(v.size)
        for (y in 0 until h) for (x in 0 until w) {
            var acc = 0f; for (k in -r..r) acc += kernel[k + r] * v[y * w + min(w - 1, max(0, x + k))]
            tmp[y * w + x] = acc
        }
        for (y in 0 until h) for (x in 0 until w) {
            var acc = 0f; for (k in -r..r) acc += kernel[k + r] * tmp[min(h - 1, max(0, y + k)) * w + x]
            out[y * w + x] = acc
        }
        return out
    }

    private const val MAX = 3000
}
