package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState

@Composable
private fun StyleChip(
    name: String,
    on: Boolean,
    enabled: Boolean,
    label: AnnotatedString,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(7.dp)
    // Clip comes before clickable so the press feedback follows the rounded corners, and padding
    // comes last so the whole padded chip responds to clicks. Screen readers announce name rather
    // than the styled label.
    Box(
        modifier = Modifier
            .clip(shape)
            .background(
                color = if (on) BB.ember else Color.Transparent,
                shape = shape,
            )
            .border(
                width = 1.dp,
                color = if (on) BB.ember else Color.White.copy(alpha = 0.25f),
                shape = shape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = name }
            .padding(horizontal = 11.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = when {
                // A selected chip keeps white text even when it is disabled, because the on branch
                // is checked before enabled.
                on -> Color.White
                enabled -> BB.text
                else -> BB.secondary.copy(alpha = 0.5f)
            },
            fontSize = 13.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BurnAsPicker(current: AppState.BurnAs, onPick: (AppState.BurnAs) -> Unit) {
    Text("Burn as", fontSize = 13.sp)
    // One segment per burn mode, the current one selected.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // Segment order follows the enum's declaration order.
        val options = AppState.BurnAs.entries
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == current,
                onClick = { onPick(option) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
            ) {
                // The raw enum name is the visible label, so renaming an entry changes the UI and
                // should match the caption below.
                Text(option.name)
            }
        }
    }
    Caption(
        "Fill: engraved solid. Outline: just the edges, at engraving power, one pass. " +
            "Cut: on your line layer (Score), with the material's cutting settings. " +
            "Guide: stays on the bed, faint, never burns."
    )
}
