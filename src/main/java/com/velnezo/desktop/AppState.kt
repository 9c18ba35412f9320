package com.velnezo.desktop

import kotlin.math.max
import kotlin.math.min

// Pure helpers shared by the app shell.

internal const val OUTLINE_LAYER = "Outline"

internal const val GUIDE_LAYER = "Guide"

internal const val MAX_EDITABLE_POINTS = 20_000

/**
 * If hi < lo the upper bound becomes lo, so the result is lo.
 */
internal fun clamp(v: Double, lo: Double, hi: Double): Double =
    min(max(v, lo), maxOf(lo, hi))

internal fun formatDuration(seconds: Double): String {
    // Truncates toward zero; 3725.9 gives "1 h 2 min".
    val s = seconds.toInt()
    return when {
        s >= 3600 -> "${s / 3600} h ${s % 3600 / 60} min"
        s >= 60 -> "${s / 60} min ${s % 60} s"
        else -> "$s s"
    }
}
