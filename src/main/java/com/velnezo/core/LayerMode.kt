package com.velnezo.core

/** How a layer's pass is executed:
 *  - LINE  — vector outlines
 *  - FILL  — a vector object's interior filled with scan lines
 *  - IMAGE — a raster image engraved with scan lines
 */
enum class LayerMode(val raw: String, val label: String) {
    LINE("line", "Line"),
    FILL("fill", "Fill"),
    IMAGE("image", "Image");

    companion object {
        /**
         * An unrecognised string throws NoSuchElementException rather than falling back to a mode.
         */
        fun of(raw: String) = entries.first { it.raw == raw }
    }
}
