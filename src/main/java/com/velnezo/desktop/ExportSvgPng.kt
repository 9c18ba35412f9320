package com.velnezo.desktop

import com.velnezo.desktop.platform.AwtImaging

/** Re-encodes image bytes as PNG through the platform imaging for the SVG export. */
internal fun exportSvgPng(imageBytes: ByteArray): ByteArray? = AwtImaging.png(imageBytes)
