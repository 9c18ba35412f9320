package com.velnezo.core

/** How each text line is horizontally aligned within the block's width. Unknown or
 *  missing values fall back to `"center"`. */
enum class LineAlignment(val json: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    /** Horizontal offset for a line of [width] within a column of [widest]. Left-aligned
     *  lines don't shift; centered lines shift half the slack; right-aligned shift the full slack. */
    fun offset(width: Double, widest: Double): Double = when (this) {
        LEFT -> 0.0
        CENTER -> (widest - width) / 2
        RIGHT -> widest - width
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, "Left" or any other string yields CENTER.
         */
        fun of(json: String?) = entries.firstOrNull { it.json == json } ?: CENTER
    }
}
