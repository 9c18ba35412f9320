package com.velnezo.desktop

import com.velnezo.core.MaterialPreset

/** A saved laser material: its name, power, marking behaviour and presets. */
data class SavedMaterial(
    val name: String,
    val watts: Double,
    val marksLight: Boolean,
    val presets: List<MaterialPreset>,
)
