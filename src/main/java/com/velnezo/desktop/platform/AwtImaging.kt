package com.velnezo.desktop.platform

import com.velnezo.core.GrayBitmap
import com.velnezo.core.ImageAdjustments
import com.velnezo.core.ImageCodec
import com.velnezo.core.ImageCrop
import com.velnezo.core.ImageDecoder
import com.velnezo.core.Rect
import com.velnezo.core.roundedHalfAwayFromZero
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Image decode/IO for the shared image-prep engine using `java.awt` + `ImageIO`.
 * [upright] reorients by EXIF so phone photos decode correctly. */
object AwtImaging : ImageDecoder, ImageCodec {

    /** Decode + EXIF-orient [data]; `null` when `ImageIO` can't read it. */
    fun upright(data: ByteArray): BufferedImage? {
        val src = runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull()
            ?: return null
        // ImageIO ignores EXIF and keeps the stored pixel order, so apply orientation ourselves.
        val oriented = withoutGrayGamma(src)
        val orientation = Exif.orientation(data)
        // A value of 0 or 1 means no orientation tag or an upright image, so no redraw is needed.
        if (orientation <= 1) return oriented
        val w = oriented.width
        val h = oriented.height
        // EXIF values 5–8 are the ones that transpose the axes; 2–4 only mirror or turn by half,
        // keeping the size.
        val swap = orientation >= 5
        val t = AffineTransform()
        when (orientation) {
            2 -> { t.translate(w.toDouble(), 0.0); t.scale(-1.0, 1.0) }
            3 -> { t.translate(w.toDouble(), h.toDouble()); t.rotate(Math.PI) }
            4 -> { t.translate(0.0, h.toDouble()); t.scale(1.0, -1.0) }
            5 -> { t.rotate(Math.PI / 2); t.scale(1.0, -1.0) }
            6 -> { t.translate(h.toDouble(), 0.0); t.rotate(Math.PI / 2) }
            7 -> { t.scale(-1.0, 1.0); t.translate(-h.toDouble(), 0.0)
                   t.translate(0.0, w.toDouble()); t.rotate(3 * Math.PI / 2) }
            8 -> { t.translate(0.0, w.toDouble()); t.rotate(3 * Math.PI / 2) }
        }
        // Orientations 5–8 turn the picture a quarter turn, so width and height swap; a stored
        // 400×300 image becomes 300×400.
        val out = BufferedImage(if (swap) h else w, if (swap) w else h, BufferedImage.TYPE_INT_ARGB)
        out.createGraphics().let { g -> g.drawImage(oriented, t, null); g.dispose() }
        return out
    }

    /** Copy grayscale sources into ARGB using the raw sample values (scaled to 8 bits), so no
     * colour-space gamma conversion is applied to them. Non-gray images are returned as is. */
    private fun withoutGrayGamma(image: BufferedImage): BufferedImage {
        if (image.colorModel.colorSpace.type != java.awt.color.ColorSpace.TYPE_GRAY) return image
        val raster = image.raster
        val hasAlpha = raster.numBands > 1
        val bits = image.colorModel.getComponentSize(0)
        val max = (1 shl bits) - 1
        val out = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            // Scales a sample of any bit depth to 0–255; a 16-bit 65535 and a 1-bit 1 both give
            // 255.
            val g = raster.getSample(x, y, 0) * 255 / max
            val a = if (hasAlpha) raster.getSample(x, y, 1) * 255 /
                ((1 shl image.colorModel.getComponentSize(1)) - 1) else 255
            out.setRGB(x, y, (a shl 24) or (g shl 16) or (g shl 8) or g)
        }
        return out
    }

    /** Multi-step resize: halve while the source is ≥2× the target, then draw to the exact target. */
    private fun resized(src: BufferedImage, w: Int, h: Int): BufferedImage {
        var cur = src
        // The halving stops before going below the target; a 1000-wide source aiming at 300 goes
        // to 500, then draws straight to 300.
        while (cur.width / 2 >= w && cur.height / 2 >= h) {
            cur = draw(cur, maxOf(w, cur.width / 2), maxOf(h, cur.height / 2))
        }
        // Skips a final redraw when halving already landed on the exact size.
        return if (cur.width == w && cur.height == h) cur else draw(cur, w, h)
    }

    private fun draw(src: BufferedImage, w: Int, h: Int): BufferedImage {
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(src, 0, 0, w, h, null)
        g.dispose()
        return out
    }

    override fun decodeAdjusted(
        data: ByteArray,
        width: Int,
        height: Int,
        adjustments: ImageAdjustments,
    ): GrayBitmap? {
        if (width <= 0 || height <= 0) return null
        val img = upright(data) ?: return null
        img.let {
            val scaled = resized(it, width, height)
            // Resizing yields exactly width × height, so these row-major indices cover every
            // pixel.
            val gray = ByteArray(width * height)
            val alpha = IntArray(width * height)
            for (y in 0 until height) for (x in 0 until width) {
                val argb = scaled.getRGB(x, y)
                val a = (argb ushr 24) and 0xFF
                val r = (argb shr 16) and 0xFF
                val g = (argb shr 8) and 0xFF
                val b = argb and 0xFF
                // Store the gray flattened onto white.
                val lum = 0.299 * r + 0.587 * g + 0.114 * b
                // Flattening onto white: with lum 0 and alpha 128, (0·128 + 255·127) / 255 = 127,
                // a mid gray.
                gray[y * width + x] = (((lum * a + 255.0 * (255 - a)) / 255).roundedHalfAwayFromZero()).toInt().toByte()
                alpha[y * width + x] = a
            }
            val bmp = GrayBitmap(width, height, gray).adjusted(adjustments)
            // Without invert or without an alpha channel, the flattened and adjusted bitmap is
            // already final.
            if (!adjustments.invert || !scaled.colorModel.hasAlpha()) return bmp
            // Invert with transparency: blend partially transparent pixels of the adjusted
            // result back toward white by their alpha.
            for (i in alpha.indices) if (alpha[i] < 255) {
                // This blend uses alpha recorded before the adjustments, so pixels that were
                // transparent end near white even after inversion.
                val a = alpha[i] / 255.0
                val cls = bmp.pixels[i].toInt() and 0xFF
                bmp.pixels[i] = (cls * a + 255 * (1 - a)).roundedHalfAwayFromZero().toInt().toByte()
            }
            return bmp
        }
    }

    /** Decode [data] + EXIF-orient + resize, returning the raw `IntArray` ARGB. */
    fun argb(data: ByteArray, width: Int, height: Int): IntArray? {
        if (width <= 0 || height <= 0) return null
        val img = upright(data) ?: return null
        img.let {
            val scaled = resized(it, width, height)
            return scaled.getRGB(0, 0, width, height, null, 0, width)
        }
    }

    /** Crop [data] to the unit rect [unit] (y measured from the bottom) and re-encode it: PNG when
     * the cut has any non-opaque pixel, JPEG otherwise. */
    fun crop(data: ByteArray, unit: Rect): ByteArray? {
        val img = upright(data) ?: return null
        val r = ImageCrop.clamped(unit)
        val w = img.width.toDouble()
        val h = img.height.toDouble()
        val px = (r.minX * w).roundedHalfAwayFromZero().toInt().coerceIn(0, img.width - 1)
        // The unit rect's y grows upward while image rows grow downward, so the top row comes from
        // 1 − maxY; with maxY 0.75 and height 400 it is row 100.
        val py = ((1 - r.maxY) * h).roundedHalfAwayFromZero().toInt().coerceIn(0, img.height - 1)
        // The cut is at least one pixel wide and never runs past the right or bottom edge.
        val pw = maxOf(1, (r.width * w).roundedHalfAwayFromZero().toInt()).coerceAtMost(img.width - px)
        val ph = maxOf(1, (r.height * h).roundedHalfAwayFromZero().toInt()).coerceAtMost(img.height - py)
        val cut = img.getSubimage(px, py, pw, ph)
        val argb = cut.getRGB(0, 0, pw, ph, null, 0, pw)
        val alpha = argb.any { (it ushr 24) != 255 }
        // JPEG cannot hold alpha, so a fully opaque cut is stored as RGB.
        val out = BufferedImage(pw, ph, if (alpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        out.setRGB(0, 0, pw, ph, argb, 0, pw)
        return runCatching {
            val stream = ByteArrayOutputStream()
            ImageIO.write(out, if (alpha) "png" else "jpg", stream)
            stream.toByteArray()
        }.getOrNull()
    }

    /** Decode + EXIF-orient [data] and re-encode it as PNG. */
    fun png(data: ByteArray): ByteArray? {
        val img = upright(data) ?: return null
        return runCatching {
            val stream = ByteArrayOutputStream()
            ImageIO.write(img, "png", stream)
            stream.toByteArray()
        }.getOrNull()
    }

    override fun encodeGrayPNG(bitmap: GrayBitmap): ByteArray {
        val img = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_BYTE_GRAY)
        img.raster.setDataElements(0, 0, bitmap.width, bitmap.height, bitmap.pixels)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return out.toByteArray()
    }

    override fun size(data: ByteArray): Pair<Int, Int>? {
        val img = runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull() ?: return null
        // Reports the size the oriented image will have, without drawing the rotation.
        return if (Exif.orientation(data) >= 5) img.height to img.width else img.width to img.height
    }

    /**
     * Downscale [data] (≤[maxDimension]) and return a mask: 0 where the pixel's alpha is above 24
     * and, when [whiteIsBackground] is set, its RGB is not near-white (all channels ≥ 235);
     * 255 everywhere else.
     */
    fun alphaMask(data: ByteArray, maxDimension: Int, whiteIsBackground: Boolean = false): GrayBitmap? {
        val src = upright(data) ?: return null
        // The scale is capped at 1, so small images are never enlarged; a 4000×3000 image with a
        // limit of 1000 becomes 1000×750.
        val scale = minOf(1.0, maxDimension.toDouble() / maxOf(src.width, src.height))
        val w = maxOf(1, (src.width * scale).toInt())
        val h = maxOf(1, (src.height * scale).toInt())
        val img = resized(src, w, h)
        val px = ByteArray(w * h) { i ->
            val argb = img.getRGB(i % w, i / w)
            // Alpha up to 24 counts as transparent, so faint edge fringes join the background.
            val opaque = ((argb ushr 24) and 0xFF) > 24
            val white = whiteIsBackground &&
                minOf((argb shr 16) and 0xFF, minOf((argb shr 8) and 0xFF, argb and 0xFF)) >= 235
            (if (opaque && !white) 0 else 255).toByte()
        }
        return GrayBitmap(w, h, px)
    }

}
