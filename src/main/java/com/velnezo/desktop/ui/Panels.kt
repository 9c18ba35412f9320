package com.velnezo.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Muted error colour.
private val MaterialThemeError: Color = Color(1.0f, 0.42f, 0.38f)

// Font families keyed by name.
private val systemFonts: MutableMap<String, FontFamily> = mutableMapOf()

// Section label: 11sp, bold, 0.6sp letter-spacing, uppercase, secondary colour.
@Composable
fun SectionLabel(text: String) {
    // Callers pass ordinary text; Kotlin's uppercase() ignores the system locale, so labels come
    // out the same on every machine.
    Text(
        text = text.uppercase(),
        color = BB.secondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
    )
}

// The 11/14sp caption text.
@Composable
fun Caption(text: String) {
    // A 14sp line height over 11sp text leaves 3sp between wrapped lines.
    Text(
        text = text,
        color = BB.secondary,
        fontSize = 11.sp,
        lineHeight = 14.sp,
    )
}
