/*
 * Names each dithering method that Dither.apply handles, pairing a raw lookup string with a
 * display label.
 */
package com.velnezo.core

/** Dithering methods, with a raw value and a display label. */
enum class DitherMethod(val raw: String, val label: String) {
    STUCKI("stucki", "Stucki"),
    JARVIS("jarvis", "Jarvis"),
    FLOYD_STEINBERG("floydSteinberg", "Floyd–Steinberg"),
    ATKINSON("atkinson", "Atkinson"),
    THRESHOLD("threshold", "Threshold"),
    GRAYSCALE("grayscale", "Grayscale"),
    ORDERED("ordered", "Ordered"),
    HALFTONE("halftone", "Halftone");

    companion object {
        /**
         * Exact, case-sensitive match on raw; an unknown string throws NoSuchElementException.
         */
        fun of(raw: String): DitherMethod = entries.first { it.raw == raw }
    }
}
