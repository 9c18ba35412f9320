package com.velnezo.core

/**
 * A Maker model with its material presets. The table is one pipe-delimited string with
 * rows `module | material | mode | speed_mms | power_pct | passes | lpi`.
 */
class MakerModel(
    val id: String,
    val name: String,
    /** Engraveable width × height mm, where known; null falls back to 400 × 400. */
    val bed: Pair<Double, Double>?,
    /** Focus height in mm, where known. */
    val focus: Double?,
    val fastest: Double,
    /** Installable module wattages; exactly one positive value is taken as the laser's wattage. */
    val modules: List<Double>,
    val table: String,
)
