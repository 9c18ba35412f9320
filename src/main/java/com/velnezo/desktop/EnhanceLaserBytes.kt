package com.velnezo.desktop

import com.velnezo.desktop.platform.LaserReady

/** Run Laser Ready on a JVM [ByteArray]. Returns null on any failure. */
fun enhanceLaserBytes(source: ByteArray): ByteArray? = try {
    LaserReady.enhance(source)
} catch (e: Throwable) {
    // Throwable rather than Exception, so even Errors such as OutOfMemoryError come back as null.
    null
}
