package com.velnezo.core

/**
 * Recognises the built-in free designs. A file counts as one of them when its bytes match a known
 * design hash, or when it decodes at a known design size to the same shade pattern.
 */
object FreeArt {
    /** SHA-256 hashes of the built-in designs. */
    val designSHA256: Set<String> = setOf(
        "8afb459f68ba8847007fc02fc26647dba0287740504819b5005968467f205d5d"
    )

    /**
     * A hash match returns at once; otherwise only images whose size equals a built-in design are
     * decoded and compared.
     */
    fun isFree(data: ByteArray, codec: ImageCodec, decoder: ImageDecoder): Boolean {
        val bytes = java.security.MessageDigest.getInstance("SHA-256").digest(data)
        if (bytes.joinToString("") { "%02x".format(it) } in designSHA256) return true
        // An image whose size can't be read is never treated as free.
        val (w, h) = codec.size(data) ?: return false
        val designs = listOf(
            TestCard.grayWedge(10),
            MaterialTest.rampBitmap()
        )
        for (known in designs) {
            if (w != known.width || h != known.height) continue
            val bmp = decoder.decodeAdjusted(
                data, known.width, known.height, ImageAdjustments()
            ) ?: continue
            if (sameShades(bmp, known)) return true
        }
        return false
    }

    fun sameShades(a: GrayBitmap, b: GrayBitmap): Boolean {
        if (a.pixels.size != b.pixels.size) return false
        // Shades may differ by up to 3 per pixel; `and 0xff` reads each byte as 0..255 rather than
        // signed.
        return a.pixels.indices.all { kotlin.math.abs((a.pixels[it].toInt() and 0xff) - (b.pixels[it].toInt() and 0xff)) <= 3 }
    }
}
