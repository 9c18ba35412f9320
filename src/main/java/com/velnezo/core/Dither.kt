package com.velnezo.core

/**
 * Converts grayscale bitmaps into binary (0/255) bitmaps suitable for
 * line scanning.
 */
object Dither {

    // Error-diffusion kernels expressed as (dx, dy, weight) offsets.
    // Each weight is divided by the kernel's divisor.

    private class Kernel(val offsets: List<Triple<Int, Int, Double>>, val divisor: Double)

    // Standard Floyd–Steinberg: 16 divisor
    private val floyd = Kernel(
        listOf(
            Triple(1, 0, 7.0),
            Triple(-1, 1, 3.0), Triple(0, 1, 5.0), Triple(1, 1, 1.0),
        ),
        16.0,
    )

    /**
     * Weights sum to 6 against a divisor of 8, so a quarter of each pixel's error is dropped
     * rather than diffused.
     */
    private val atkinson = Kernel(
        listOf(
            Triple(1, 0, 1.0), Triple(2, 0, 1.0),
            Triple(-1, 1, 1.0), Triple(0, 1, 1.0), Triple(1, 1, 1.0),
            Triple(0, 2, 1.0),
        ),
        8.0,
    )

    private val jarvis = Kernel(
        listOf(
            Triple(1, 0, 7.0), Triple(2, 0, 5.0),
            Triple(-2, 1, 3.0), Triple(-1, 1, 5.0), Triple(0, 1, 7.0), Triple(1, 1, 5.0), Triple(2, 1, 3.0),
            Triple(-2, 2, 1.0), Triple(-1, 2, 3.0), Triple(0, 2, 5.0), Triple(1, 2, 3.0), Triple(2, 2, 1.0),
        ),
        48.0,
    )

    private val stucki = Kernel(
        listOf(
            Triple(1, 0, 8.0), Triple(2, 0, 4.0),
            Triple(-2, 1, 2.0), Triple(-1, 1, 4.0), Triple(0, 1, 8.0), Triple(1, 1, 4.0), Triple(2, 1, 2.0),
            Triple(-2, 2, 1.0), Triple(-1, 2, 2.0), Triple(0, 2, 4.0), Triple(1, 2, 2.0), Triple(2, 2, 1.0),
        ),
        42.0,
    )

    // Standard 8×8 Bayer threshold matrix normalised to 0–63.
    val BAYER = intArrayOf(
        0, 32, 8, 40, 2, 34, 10, 42,
        48, 16, 56, 24, 50, 18, 58, 26,
        12, 44, 4, 36, 14, 46, 6, 38,
        60, 28, 52, 20, 62, 30, 54, 22,
        3, 35, 11, 43, 1, 33, 9, 41,
        51, 19, 59, 27, 49, 17, 57, 25,
        15, 47, 7, 39, 13, 45, 5, 37,
        63, 31, 55, 23, 61, 29, 53, 21,
    )

    // 45° dot halftone screen, 8×8 thresholds in 0–63.
    val HALFTONE_45 = intArrayOf(
        24, 10, 12, 26, 35, 47, 49, 37,
        8, 0, 2, 14, 45, 59, 61, 51,
        22, 6, 4, 16, 43, 57, 63, 53,
        30, 20, 18, 28, 33, 41, 55, 39,
        34, 46, 48, 36, 25, 11, 13, 27,
        44, 58, 60, 50, 9, 1, 3, 15,
        42, 56, 62, 52, 23, 7, 5, 17,
        32, 40, 54, 38, 31, 21, 19, 29,
    )

    // ------------------------------------------------------------------ //
    // Entry point
    // ------------------------------------------------------------------ //

    fun apply(method: DitherMethod, image: GrayBitmap, threshold: Int = 128): GrayBitmap =
        when (method) {
            // Grayscale: returned unchanged.
            DitherMethod.GRAYSCALE -> image

            // Only this branch uses the threshold argument; the diffusion kernels always split at
            // a fixed 128.
            DitherMethod.THRESHOLD -> GrayBitmap(
                image.width, image.height,
                ByteArray(image.pixels.size) {
                    // Masking with 0xFF reads the signed byte as 0–255; pixels strictly below
                    // threshold turn black, so threshold 0 gives an all-white image.
                    if ((image.pixels[it].toInt() and 0xFF) < threshold) 0 else 255.toByte()
                },
            )

            DitherMethod.FLOYD_STEINBERG -> diffuse(image, floyd)
            DitherMethod.ATKINSON        -> diffuse(image, atkinson)
            DitherMethod.JARVIS          -> diffuse(image, jarvis)
            DitherMethod.STUCKI          -> diffuse(image, stucki)

            // Ordered (Bayer 8×8): compare each pixel against its tiled threshold.
            DitherMethod.ORDERED -> screen(image, BAYER)

            // Halftone (45° dots): same principle, rotated screen.
            DitherMethod.HALFTONE -> screen(image, HALFTONE_45)
        }

    // ------------------------------------------------------------------ //
    // Algorithms
    // ------------------------------------------------------------------ //

    /** Ordered dithering with a repeating 8×8 threshold matrix. */
    private fun screen(image: GrayBitmap, matrix: IntArray): GrayBitmap {
        val w = image.width
        val h = image.height
        val size = 8  // 8×8 matrix
        // Assumes pixels holds at least w*h values in row-major order.
        val out = ByteArray(w * h)
        for (i in out.indices) {
            val x = i % w
            val y = i / w
            val threshold = matrix[(y % size) * size + (x % size)]
            // Each matrix step covers 256/64 = 4 gray levels, offset by 2 to centre it: entry 0
            // compares against 2 and entry 63 against 254.
            out[i] = ((image.pixels[i].toInt() and 0xFF) < threshold * (256 / (size * size)) + 256 / (size * size) / 2)
                .let { if (it) 0 else 255.toByte() }
        }
        return GrayBitmap(w, h, out)
    }

    /** Serpentine error diffusion over a ring buffer of rows. */
    private fun diffuse(image: GrayBitmap, kernel: Kernel): GrayBitmap {
        val w = image.width
        val h = image.height
        // The ring only holds rows at or below the current one; an empty kernel gives a one-row
        // ring.
        val maxDy = kernel.offsets.maxOfOrNull { it.second } ?: 0

        // Ring of error-accumulation rows (maxDy+1 rows).
        val bufSize = maxDy + 1
        val rows = Array(bufSize) { DoubleArray(w) }

        // Prime the buffer with the first bufSize rows of source pixels.
        for (y in 0 until bufSize) loadRow(image, y, w, h, rows, y, bufSize)

        val out = ByteArray(w * h) { 255.toByte() }

        for (y in 0 until h) {
            val row = rows[y % bufSize]
            // Serpentine scan: alternate direction to reduce error streaking.
            val ltr = (y % 2 == 0)
            for (xi in 0 until w) {
                val x = if (ltr) xi else w - 1 - xi
                val old = row[x]
                // Threshold: 50% → pure black or white.
                val nw = if (old < 128.0) 0.0 else 255.0
                // 255.0 becomes byte -1, which reads back as 255 when masked with 0xFF.
                out[y * w + x] = nw.toInt().toByte()
                val err = old - nw
                for ((dx0, dy, weight) in kernel.offsets) {
                    // Offsets are mirrored on right-to-left rows, so error always flows ahead of
                    // the scan.
                    val dx = if (ltr) dx0 else -dx0
                    val nx = x + dx
                    val ny = y + dy
                    // Error falling past the left, right or bottom edge is discarded; no upper
                    // check is needed because every kernel has dy ≥ 0.
                    if (nx < 0 || nx >= w || ny >= h) continue
                    rows[ny % bufSize][nx] += err * weight / kernel.divisor
                }
            }
            // Slide the window: evict row y, load row y+bufSize.
            loadRow(image, y + bufSize, w, h, rows, y, bufSize)
        }

        return GrayBitmap(w, h, out)
    }

    private fun loadRow(
        src: GrayBitmap, srcY: Int, w: Int, h: Int,
        rows: Array<DoubleArray>, evictY: Int, bufSize: Int,
    ) {
        // Past the last row the slot is left stale; it is never read, because the scan stops at h.
        if (srcY >= h) return
        // srcY is evictY + bufSize, so it reuses the slot just vacated while rows in between keep
        // their accumulated error.
        val dst = rows[evictY % bufSize]
        val base = srcY * w
        for (x in 0 until w) dst[x] = (src.pixels[base + x].toInt() and 0xFF).toDouble()
    }
}
