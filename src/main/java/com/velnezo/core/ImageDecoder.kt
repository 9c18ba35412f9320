package com.velnezo.core

/**
 * Strategy for decoding image bytes into an adjusted bitmap.
 */
fun interface ImageDecoder {
    /**
     * Nullable result: callers must handle getting no bitmap back.
     */
    fun decodeAdjusted(data: ByteArray, width: Int, height: Int, adjustments: ImageAdjustments): GrayBitmap?
}
