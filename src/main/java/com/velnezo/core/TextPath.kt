package com.velnezo.core

/**
 * Text following an arbitrary path + its render params.
 * [align] defaults to 0.5 (centered along the path).
 */
data class TextPath(
    val path: Polyline,
    val fontSize: Double,
    val align: Double = 0.5,
    val side: Int = 1,
    val shapeID: String? = null,
    /** Tri-state: null = not set, true/false = explicit direction. */
    val reversed: Boolean? = null,
)
