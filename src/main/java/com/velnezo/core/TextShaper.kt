package com.velnezo.core

/** Converts text into glyph outlines. */
fun interface TextShaper {
    /**
     * Only required member. The styled and baseline variants default to it, so by default styles
     * are ignored.
     */
    fun outlines(text: String, fontName: String, size: Double): List<Polyline>

    /** Styled outlines; by default the style is ignored. */
    fun outlines(text: String, fontName: String, size: Double, style: TextStyle): List<Polyline> =
        outlines(text, fontName, size)

    /** Outlines for path placement; by default the same as the styled outlines. */
    fun onBaseline(text: String, fontName: String, size: Double, style: TextStyle): List<Polyline> =
        outlines(text, fontName, size, style)

}
