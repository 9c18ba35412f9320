package com.velnezo.core

/**
 * Rich text run parameters: underline/strikethrough bars, curve,
 * optional path placement and line alignment.
 */
data class TextStyle(
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    val curve: Double = 0.0,
    val onPath: TextPath? = null,
    val alignment: LineAlignment = LineAlignment.CENTER,
) {
    /**
     * Compares against every default, so a style that differs only in alignment is not plain.
     */
    val isPlain: Boolean get() = this == TextStyle()
    /** True when underline or strikethrough is set. */
    val hasBars: Boolean get() = underline || strikethrough
}
