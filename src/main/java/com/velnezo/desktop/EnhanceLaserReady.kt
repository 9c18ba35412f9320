package com.velnezo.desktop

import com.velnezo.desktop.platform.LaserReady

/**
 * Enhances the image, returning null instead of throwing when the
 * enhancement fails.
 */
internal fun enhanceLaserReady(source: ByteArray): ByteArray? =
    runCatching { LaserReady.enhance(source) }.getOrNull()
