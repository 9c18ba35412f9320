/*
 * Shows a picker for one of a job item's probed audio tracks, saving the chosen index in the
 * shared selectedLayer state of AppState. Both the button label and the menu read audioTracks from
 * item.probe, using an empty list when probe is null.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState

// A labelled row whose button opens a dropdown menu for picking the layer.
@Composable
private fun LayerPicker(state: AppState, item: JobItem) {
    // Remembered across recompositions; only this picker's button, the menu's dismissal and a menu
    // pick change it.
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Layer", Modifier.width(60.dp), fontSize = 13.sp)
        Box {
            OutlinedButton(onClick = { open = true }, contentPadding = compactPadding) {
                val tracks = item.probe?.audioTracks ?: emptyList()
                // An out-of-range index, such as 2 with two tracks, makes getOrNull return null,
                // so a dash is shown.
                Text(tracks.getOrNull(state.ui.selectedLayer.value)?.layer ?: "—", fontSize = 13.sp)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                val tracks = item.probe?.audioTracks ?: emptyList()
                // The list position i is stored, not the layer name; with no tracks the menu is
                // empty.
                tracks.forEachIndexed { i, t ->
                    DropdownMenuItem(
                        text = { Text("${t.layer} • ${t.channels}ch • ${t.codec}") },
                        onClick = { state.ui.selectedLayer.value = i; open = false }
                    )
                }
            }
        }
    }
}
