package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnezo.core.LayerMode
import com.velnezo.desktop.AppState

// Builds the dropdown menu items for the sidebar's layer choices and closes the menu after each choice.
@Composable
private fun SidebarMenuContent(state: AppState, open: MutableState<Boolean>, dropdownMenuScope: ColumnScope) {
    // Each click adds another layer of that mode, so repeated picks make duplicates; unlike the
    // guide item, these three are never disabled.
    DropdownMenuItem(onClick = { state.addLayer(LayerMode.FILL); open.value = false }, text = { Text("Fill layer") })
    DropdownMenuItem(onClick = { state.addLayer(LayerMode.LINE); open.value = false }, text = { Text("Line layer") })
    DropdownMenuItem(onClick = { state.addLayer(LayerMode.IMAGE); open.value = false }, text = { Text("Image layer") })
    // The guide item below goes through layerIDFor rather than addLayer, and its check matches
    // only a LINE layer named exactly "Guide".
    HorizontalDivider(color = BB.line)
    // Only offered while the document has no guide line layer yet.
    DropdownMenuItem(onClick = { state.layerIDFor(AppState.BurnAs.GUIDE); open.value = false }, text = { Text("Guide (never burns)") }, enabled = state.document.layers.none { it.mode == LayerMode.LINE && it.name == "Guide" })
}
