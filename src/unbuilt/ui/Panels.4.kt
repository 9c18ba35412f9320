/*
 * Shows a compact button labelled with the current material selection that opens a dropdown
 * listing every entry of state.materials. Picking an entry writes its key into
 * AppState.selectedMaterial and closes the menu. The open flag is local remembered state, while
 * the selection itself lives in AppState.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState

@Composable
private fun MaterialPicker(state: AppState) {
    // Remembered so the open flag survives recomposition, and each use of this picker keeps its
    // own flag.
    val open = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            contentPadding = compactPadding,
            onClick = { open.value = true },
        ) {
            // Shows the stored selection as it is, which is the key of the chosen material rather
            // than its base or name.
            Text(state.selectedMaterial, fontSize = 10.sp)
            Text(" ▼", fontSize = 10.sp, color = Color.Gray)
        }
        // Clicking outside the menu calls onDismissRequest, which only clears the flag and leaves
        // the selection unchanged.
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
        ) {
            // One item per material, in list order; an empty list yields an empty menu. Each
            // item's click sets the selection before closing the menu.
            state.materials.forEach { mat ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextTile(text = mat.chipText, color = mat.tileColor, modifier = Modifier.padding(end = 4.dp))
                            Column {
                                Text(mat.base, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                // Long names are cut to one line with an ellipsis, so a row never
                                // grows past two text lines.
                                Text(
                                    mat.name,
                                    fontSize = 10.sp,
                                    color = Color.Gray,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    },
                    onClick = {
                        state.selectedMaterial = mat.key
                        open.value = false
                    },
                )
            }
        }
    }
}
