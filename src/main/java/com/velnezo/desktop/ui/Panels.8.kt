package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState
import com.velnezo.desktop.platform.FontCatalog

// Row of text style toggles (bold, italic, underline, strikethrough, outline) for one text item.
@Composable
private fun TextStyleRow(state: AppState, item: JobItem, t: ItemContent.Text) {
    // Bold and italic are read from the font itself, not textStyle, so toggling them swaps fonts.
    val bold = FontCatalog.isBold(t.fontName)
    val italic = FontCatalog.isItalic(t.fontName)
    // Precompute each toggled variant (null when unavailable).
    val boldFont = remember(t.fontName) { FontCatalog.styled(t.fontName, !bold, italic) }
    // Keyed on fontName alone, since bold and italic derive from it; applying a variant changes
    // fontName, so the next toggle recomputes.
    val italicFont = remember(t.fontName) { FontCatalog.styled(t.fontName, bold, !italic) }
    val ts = item.textStyle
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Disabled when no variant exists.
        StyleChip(
            "B", on = bold, enabled = boldFont != null,
            label = AnnotatedString("B", SpanStyle(fontWeight = FontWeight.Bold)),
        ) { boldFont?.let { state.setSelectedText(t.text, it) } }
        StyleChip(
            "I", on = italic, enabled = italicFont != null,
            label = AnnotatedString("I", SpanStyle(fontStyle = FontStyle.Italic)),
        ) { italicFont?.let { state.setSelectedText(t.text, it) } }
        // Underline and strikethrough live in textStyle; copy flips one flag, keeping the font and
        // the other flag.
        StyleChip(
            "U", on = ts.underline, enabled = true,
            label = AnnotatedString("U", SpanStyle(textDecoration = TextDecoration.Underline)),
        ) { state.setSelectedText(t.text, t.fontName, ts.copy(underline = !ts.underline)) }
        StyleChip(
            "S", on = ts.strikethrough, enabled = true,
            label = AnnotatedString("S", SpanStyle(textDecoration = TextDecoration.LineThrough)),
        ) { state.setSelectedText(t.text, t.fontName, ts.copy(strikethrough = !ts.strikethrough)) }
        val outline = state.burnAs(item) == AppState.BurnAs.OUTLINE
        StyleChip("Outline", on = outline, enabled = true, label = AnnotatedString("Outline")) {
            // Any mode other than OUTLINE shows as off, and a click selects OUTLINE; when on, a
            // click sets FILL.
            state.setBurnAs(if (outline) AppState.BurnAs.FILL else AppState.BurnAs.OUTLINE)
        }
    }
}
