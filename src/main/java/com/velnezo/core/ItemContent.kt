package com.velnezo.core

/** The content carried by a [JobItem]. */
sealed interface ItemContent {

    /** Vector shape as polyline strokes. */
    data class Shape(val paths: List<Polyline>) : ItemContent

    /** Raster image carried as encoded bytes plus adjustments. */
    class Image(val data: ByteArray, val adjustments: ImageAdjustments) : ItemContent {
        /**
         * Arrays compare by reference, so bytes are compared by content here, and hashCode uses
         * the matching content hash.
         */
        override fun equals(other: Any?): Boolean =
            other is Image && data.contentEquals(other.data) && adjustments == other.adjustments

        override fun hashCode(): Int = 31 * data.contentHashCode() + adjustments.hashCode()
    }

    /** A text label together with the name of its font. */
    data class Text(val text: String, val fontName: String) : ItemContent
}
