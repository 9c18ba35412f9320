package com.velnezo.core

/** Tone adjustments for a source image. */
data class ImageAdjustments(
    val brightness: Double = 0.0,
    val contrast: Double = 0.0,
    val gamma: Double = 1.0,
    val invert: Boolean = false,
    val sharpen: Double = 0.0,
)
