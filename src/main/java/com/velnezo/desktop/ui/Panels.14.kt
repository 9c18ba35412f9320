package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.velnezo.desktop.AppState

@Composable
private fun CutOutlineSection(state: AppState) {
    // Held only by remember, so distance goes back to 2.0 and holes to off whenever this section
    // leaves the composition.
    var distance by remember { mutableStateOf(2.0) }
    var holes by remember { mutableStateOf(false) }
    SectionLabel("Cut outline")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        NumberField("Distance mm", distance, onChange = { distance = it }, width = 96, decimals = 1)
        // Uses distance and holes as they are at click time.
        OutlinedButton({ state.addCutOutline(distance, holes) }, contentPadding = compactPadding) { Text("Outline") }
    }
    Toggle("Also cut the see-through holes inside", holes) { holes = it }
    Caption("Sticker/keychain style: a cut line that follows the shape.")
    // BoxAroundRow gets the same distance value as the Outline button.
    BoxAroundRow(state, distance)
}
