/*
 * Turns a photo into a PNG whose background is transparent, using a matting model run through ONNX
 * Runtime. removeBackground decodes and uprights the picture, gets a 1024x1024 grayscale mask from
 * matte, stretches that mask back to the photo's size and uses it as the alpha channel. On first
 * use, matte calls download, which fetches the model into a .part file, checks its SHA-256 and
 * moves it into place. The session is then kept for later calls, and removeBackground holds the
 * object's lock, so only one call runs at a time.
 */
package com.velnezo.desktop.platform

import com.velnezo.desktop.JobJournal
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import javax.imageio.ImageIO

/**
 * Removes the background from a photo. Runs locally through ONNX Runtime; the model is
 * downloaded once and verified by SHA-256.
 */
object BackgroundRemoval {
    private const val URL =
        "https://models.example/upscale/v1/matte.onnx"
    private const val SHA256 = "288c99c4affba60d2331817087b6016ce409088d6dce23728cb59bd47a06966d"
    private const val BYTES = 46_717_806L
    private const val SIZE = 1024

    private val modelFile: File get() = File(JobJournal.defaultDir().parentFile, "models/matte-v1.onnx")
    /**
     * Checks the size only; download also compares the hash before reusing an existing file.
     */
    val isDownloaded: Boolean get() = modelFile.length() == BYTES

    /**
     * Created on the first matte call and reused afterwards; it stays null if download or session
     * creation throws, so the next call tries again.
     */
    private var session: ai.onnxruntime.OrtSession? = null

    /** Cuts the background, returning PNG bytes. [progress] covers the one-time model download. */
    @Synchronized
    fun removeBackground(data: ByteArray, progress: (Double) -> Unit = {}): ByteArray {
        val img = AwtImaging.upright(data) ?: error("Couldn't read that picture.")
        val mask = matte(img, progress)
        val w = img.width
        val h = img.height
        val full = BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY)
        val g = full.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // Bilinear scaling smooths the mask's edges while stretching the square mask back to the
        // photo's width and height.
        g.drawImage(mask, 0, 0, w, h, null)
        g.dispose()
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val alpha = full.raster
        for (y in 0 until h) for (x in 0 until w) {
            // Multiplies the mask by the photo's own alpha, so pixels that were already
            // transparent stay transparent; for example, mask 128 on an opaque pixel gives
            // 128*255/255 = 128.
            val a = alpha.getSample(x, y, 0) * ((img.getRGB(x, y) ushr 24) and 0xff) / 255
            out.setRGB(x, y, (a shl 24) or (img.getRGB(x, y) and 0xffffff))
        }
        return ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray()
    }

    private fun matte(img: BufferedImage, progress: (Double) -> Unit): BufferedImage {
        val s = session ?: run {
            download(progress)
            ai.onnxruntime.OrtEnvironment.getEnvironment()
                .createSession(modelFile.path, ai.onnxruntime.OrtSession.SessionOptions())
                .also { session = it }
        }
        // Resize to 1024x1024 on white and shift each channel to -0.5..0.5.
        val small = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB)
        val g = small.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, SIZE, SIZE)
        // Stretches the picture to a square without keeping its aspect ratio, and removeBackground
        // later stretches the mask back the same way. The white fill shows through any transparent
        // source pixels.
        g.drawImage(img, 0, 0, SIZE, SIZE, null)
        g.dispose()
        val n = SIZE * SIZE
        val input = FloatArray(3 * n)
        for (k in 0 until n) {
            // k walks the pixels row by row, and the three lines below fill separate channel
            // blocks (all red, then all green, then all blue) to match the 1x3xSIZExSIZE tensor
            // shape.
            val rgb = small.getRGB(k % SIZE, k / SIZE)
            input[k] = ((rgb shr 16) and 0xff) / 255f - 0.5f
            input[n + k] = ((rgb shr 8) and 0xff) / 255f - 0.5f
            input[2 * n + k] = (rgb and 0xff) / 255f - 0.5f
        }
        val env = ai.onnxruntime.OrtEnvironment.getEnvironment()
        return ai.onnxruntime.OnnxTensor.createTensor(env, java.nio.FloatBuffer.wrap(input), longArrayOf(1, 3, SIZE.toLong(), SIZE.toLong())).use { tensor ->
            s.run(mapOf(s.inputNames.first() to tensor)).use { result ->
                val buf = (result[0] as ai.onnxruntime.OnnxTensor).floatBuffer
                val raw = FloatArray(n) { buf.get(it) }
                // Min-max normalise the raw output.
                var lo = Float.MAX_VALUE
                var hi = -Float.MAX_VALUE
                for (v in raw) { if (v < lo) lo = v; if (v > hi) hi = v }
                // When every output value is equal, inv is 0, so each m is -0.2 and the whole mask
                // becomes 0.
                val inv = if (hi > lo) 1f / (hi - lo) else 0f
                // Contrast stretch: ramp the matte from 0 to 255 over the 0.10..0.60 band.
                val lowT = 0.10f
                val highT = 0.60f
                val out = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY)
                val r = out.raster
                for (k in 0 until n) {
                    // For example, a normalised 0.35 gives (0.35-0.10)/0.5 = 0.5, which becomes
                    // sample 127; values below 0.10 clamp to 0 and values above 0.60 clamp to 255.
                    val m = ((raw[k] - lo) * inv - lowT) / (highT - lowT)
                    r.setSample(k % SIZE, k / SIZE, 0, (m * 255).toInt().coerceIn(0, 255))
                }
                out
            }
        }
    }

    /** Downloads the model with a progress callback, verified against [SHA256]. */
    private fun download(progress: (Double) -> Unit) {
        if (isDownloaded && sha256(modelFile) == SHA256) return
        modelFile.parentFile.mkdirs()
        // Writing to a .part file keeps a half-finished download from sitting at the model path.
        val part = File("${modelFile.path}.part")
        val c = URI(URL).toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        try {
            if (c.responseCode != 200) error("Couldn't download the background remover (error ${c.responseCode}). Check the internet connection and try again.")
            c.inputStream.use { input ->
                FileOutputStream(part).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Capped at 1.0 in case the server sends more bytes than BYTES.
                        progress((done.toDouble() / BYTES).coerceAtMost(1.0))
                    }
                }
            }
        } catch (e: java.io.IOException) {
            // Removes the partial file before reporting the failure.
            part.delete()
            error("Couldn't download the background remover. Check the internet connection and try again.")
        } finally {
            c.disconnect()
        }
        if (sha256(part) != SHA256) {
            part.delete()
            error("The background remover didn't download correctly. Please try again.")
        }
        // The old file is removed first, since renameTo can fail when the target already exists.
        modelFile.delete()
        if (!part.renameTo(modelFile)) error("Couldn't save the background remover.")
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Two lowercase hex digits per byte, in the same form as SHA256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
