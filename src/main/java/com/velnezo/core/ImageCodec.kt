package com.velnezo.core

/** Image encode/size step kept behind an interface so platform code can provide it. */
interface ImageCodec {
    /** PNG bytes of a grayscale bitmap. */
    fun encodeGrayPNG(bitmap: GrayBitmap): ByteArray

    /** Pixel (width, height) of an image file, or null if unreadable. */
    fun size(data: ByteArray): Pair<Int, Int>?
}
