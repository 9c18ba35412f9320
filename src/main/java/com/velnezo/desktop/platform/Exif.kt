package com.velnezo.desktop.platform

/**
 * Reads the EXIF orientation of a JPEG, which a plain ImageIO decode ignores.
 */
object Exif {
    /** The TIFF orientation tag (1..8), or 1 when there is none or the data isn't a JPEG. */
    fun orientation(d: ByteArray): Int {
        // A JPEG must start with the SOI marker FF D8.
        if (d.size < 4 || d[0].toInt() and 0xff != 0xff || d[1].toInt() and 0xff != 0xd8) return 1
        var i = 2
        // Leaves room for the marker byte pair and the two-byte length.
        while (i + 4 < d.size) {
            if (d[i].toInt() and 0xff != 0xff) return 1
            val marker = d[i + 1].toInt() and 0xff
            // Big-endian length that counts its own two bytes but not the marker, hence the 2 +
            // len step.
            val len = ((d[i + 2].toInt() and 0xff) shl 8) or (d[i + 3].toInt() and 0xff)
            // APP1 carrying "Exif\0\0" is where the TIFF block lives.
            if (marker == 0xe1 && i + 10 < d.size && String(d, i + 4, 4, Charsets.ISO_8859_1) == "Exif") {
                // The TIFF block starts after the marker (2), the length (2) and "Exif\0\0" (6).
                return parseTiff(d, i + 10)
            }
            if (marker == 0xda) return 1 // start of scan: no EXIF before the image data
            i += 2 + len
        }
        return 1
    }

    /** Pulls tag 0x0112 from the TIFF block that starts at [base]. */
    private fun parseTiff(d: ByteArray, base: Int): Int {
        fun u16(little: Boolean, o: Int) =
            if (little) (d[o].toInt() and 0xff) or ((d[o + 1].toInt() and 0xff) shl 8)
            else ((d[o].toInt() and 0xff) shl 8) or (d[o + 1].toInt() and 0xff)
        fun u32(little: Boolean, o: Int) =
            if (little) u16(little, o) or (u16(little, o + 2) shl 16)
            else (u16(little, o) shl 16) or u16(little, o + 2)
        if (base + 8 > d.size) return 1
        // "II" means little-endian; anything else is read as big-endian ("MM").
        val little = d[base].toInt() == 'I'.code
        // The IFD0 offset is relative to the start of the TIFF block, not the file.
        val ifd = base + u32(little, base + 4)
        // An offset with its high bit set comes out negative, which lands before the block.
        if (ifd < base || ifd + 2 > d.size) return 1
        val count = u16(little, ifd)
        for (k in 0 until count) {
            // Each entry is 12 bytes: tag, type, count, value. A SHORT value sits in the first two
            // bytes of the value field.
            val e = ifd + 2 + k * 12
            if (e + 12 > d.size) return 1
            // Out-of-range values clamp into 1..8, so callers always get a valid orientation.
            if (u16(little, e) == 0x0112) return u16(little, e + 8).coerceIn(1, 8)
        }
        return 1
    }
}
