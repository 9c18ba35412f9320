package com.velnezo.desktop

import androidx.compose.ui.graphics.Color
import java.awt.Color as awtColor

/** Converts a Compose [Color] to an AWT color, dropping the alpha. */
object MainAwtColor : (Color) -> awtColor {
    /**
     * Both use float channels from 0 to 1. The result is always opaque.
     */
    override fun invoke(c: Color): awtColor = awtColor(c.red, c.green, c.blue)
}
