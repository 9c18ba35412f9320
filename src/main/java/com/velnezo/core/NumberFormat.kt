/*
 * Formats and rounds doubles with the shared half-away-from-zero rounding.
 */
package com.velnezo.core

import java.util.Locale

/** Trimmed number, up to 3 decimals. */
fun fmt(v: Double): String {
    // Rounds half away from zero at 3 decimals, e.g. 2.5004 -> "2.5", 3.0 -> "3".
    val r = (v * 1000).roundedHalfAwayFromZero() / 1000
    // Whole values skip %.3f entirely. Other values lose trailing zeros after it, and Locale.ROOT
    // keeps the decimal point a dot.
    if (r == r.roundedHalfAwayFromZero()) return r.toLong().toString()
    var t = "%.3f".format(Locale.ROOT, r)
    while (t.endsWith("0")) t = t.dropLast(1)
    return t
}

fun Double.roundedToPlaces(places: Int): Double {
    val m = Math.pow(10.0, places.toDouble())
    return (this * m).roundedHalfAwayFromZero() / m
}
